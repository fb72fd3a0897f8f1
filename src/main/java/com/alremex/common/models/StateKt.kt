/*
 * Declares an empty class with no members.
 */
package com.alremex.common.models

class StateKt {}
