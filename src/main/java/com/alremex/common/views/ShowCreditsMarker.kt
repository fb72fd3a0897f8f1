package com.alremex.common.views

// Passed to logCurrentMethod so the enclosing method can be identified
class ShowCreditsMarker
