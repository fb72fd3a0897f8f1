package com.alremex.common.utils
