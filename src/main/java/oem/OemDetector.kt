package oem

/**
 * Device maker detector that the plugin holds.
 */
class OemDetector
