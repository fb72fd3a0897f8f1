/*
 * Declares an empty class with no members or behavior.
 */
package com.alremex.common.views

class FarmMapOnCreateView1Inner1
