/*
 * Names the three kinds of box ad: plain, native and in-house.
 */
package com.dalrotix.lib.data.model

enum class BoxAdType {
    box,
    nativeBox,
    inHouseBox
}
