package de.mivotro.radio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Loads the cover in the calling scope and hands the result to the UI on the main dispatcher.
internal fun CoroutineScope.loadCoverAndApply(activity: MainActivity, info: NowPlayingInfo) {
    // If loading throws, the error is ignored and the current cover stays unchanged.
    runCatching { CoverLoader.loadBitmap(info.artUrl) }.onSuccess { coverBitmap ->
        launch(Dispatchers.Main) { activity.applyCover(coverBitmap) }
    }
}
