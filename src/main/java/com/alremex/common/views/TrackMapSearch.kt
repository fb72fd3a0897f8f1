/*
 * Records a map search event under the neighborhood farm category.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity

val TrackMapSearch: (MainActivity) -> Unit = { activity ->
    activity.track("neighborhood_farm", "map_search")
}
