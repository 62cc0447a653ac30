/*
 * Checks the first screen's logo, status and connect button. It also checks that every field of
 * the generated R class maps back to a resource of the same name and type.
 */
package com.elsatia.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun mainScreenShowsHeaderStatusAndConnectButton() {
        launch()
        compose.onNodeWithContentDescription("MergoVpn Logo").assertIsDisplayed()
        compose.onNodeWithText(text(R.string.status_disconnected)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.action_connect)).assertIsDisplayed()
    }

    @Test
    fun everyFieldOfRNamesItsOwnResource() {
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            // Style fields in R use underscores where style names have dots, so the name is turned
            // back before comparing; the field Theme_App stands for Theme.App.
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals(name, app.resources.getResourceEntryName(id))
            assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
        }
    }
}
