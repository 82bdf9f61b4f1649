/*
 * Builds the grid from a Column of weighted Rows, so every row gets equal height and every cell
 * equal width whatever the items draw.
 */
package xyz.ralrilia.regulib.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.math.ceil
import kotlin.math.sqrt

/** Lays the items out in a grid of equal cells, ceil(sqrt(n)) to a row, handing each cell's modifier to content. */
@Composable
fun <T> DynamicColumnRowGridLayout(
    modifier: Modifier,
    items: List<T>,
    content: @Composable (item: T, itemModifier: Modifier) -> Unit,
) {
    // Five items give a square root of 2.24, so 3 columns and rows of 3 and 2; nine items give
    // exactly 3. With no items, columns is 0, which chunked rejects with IllegalArgumentException.
    val columns = ceil(sqrt(items.size.toDouble())).toInt()
    Column(modifier) {
        for (row in items.chunked(columns)) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                for (item in row) {
                    // A cell takes its share of the space only if content applies itemModifier to
                    // its root.
                    content(item, Modifier.weight(1f).fillMaxHeight())
                }
                // the last row keeps the cells as wide as the others
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
