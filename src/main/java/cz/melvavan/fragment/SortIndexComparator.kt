/*
 * Orders attributes by ascending sortIndex; compareValues ranks a null index first.
 */
package cz.melvavan.fragment

import cz.jalmevel.cityguide.preparator.Attribute

import kotlin.comparisons.compareValues

internal class SortIndexComparator : Comparator<Attribute> {
    override fun compare(a: Attribute, b: Attribute): Int = compareValues(a.sortIndex, b.sortIndex)
}
