/*
 * Replaces the whole module list in modulesState with the given list in one assignment.
 */
package com.solretia.myapp.ui

import androidx.compose.runtime.MutableState

internal class ModulesApplyLambda(
    private val list: List<AppModule>,
    private val modulesState: MutableState<List<AppModule>>
) {
    operator fun invoke() {
        modulesState.value = list
    }
}
