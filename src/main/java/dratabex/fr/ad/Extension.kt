/*
 * Picks a random Int in a closed range, both ends included: 1..6 gives nextInt(6) + 1.
 */
package dratabex.fr.ad

import java.util.Random
import kotlin.ranges.ClosedRange

fun ClosedRange<Int>.random(): Int = Random().nextInt((endInclusive + 1) - start) + start
