package app.barista.ui

// The phases of one brew, in the order a tap moves through them.
enum class BrewState { IDLE, HEATING, MEASURING_TEMPERATURE, TIMING }
