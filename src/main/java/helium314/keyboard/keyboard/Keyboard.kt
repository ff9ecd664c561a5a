/*
 * Plain holders: Keyboard keeps the rows exactly as given, and ProximityInfo carries nothing but
 * the handle.
 */
package helium314.keyboard.keyboard

/** The keys, row by row. There is no native proximity data, so its handle is 0. */
class Keyboard(val rows: List<List<Key>>) {
    val mProximityInfo = ProximityInfo()
}

class ProximityInfo {
    val mNativeProximityInfo = 0L
}
