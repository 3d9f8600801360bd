package com.dalrotix.lib.data.model

/**
 * This class has no members; the backticks are required because the name contains dollar signs.
 */
class `AppVersion$$ExternalSyntheticBackport0`
