package com.dalrotix.lib.data.model

/**
 * This class has no members.
 */
class AppVersionBackport
