package com.pelrerex.coolmath.adapters

/**
 * Posted on EventBus when the menu selection moves to the item at position.
 */
class MenuInvalidatedEvent(val position: Int)
