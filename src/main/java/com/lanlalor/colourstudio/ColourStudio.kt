package com.lanlalor.colourstudio

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

private val tabs = listOf(
    Triple("today", "Today", Icons.Outlined.WbSunny),
    Triple("learn", "Learn", Icons.Outlined.School),
    Triple("search", "Search", Icons.Outlined.Search),
    Triple("play", "Play", Icons.Outlined.PlayArrow),
    Triple("notebook", "Notebook", Icons.AutoMirrored.Outlined.MenuBook),
)

/** The app's shell: five tabs, each with its own stack of routes, opened by links too. */
@Composable
fun ColourStudio(incoming: Uri?, handled: () -> Unit) {
    val context = LocalContext.current
    val store = remember { StudioStore(context.applicationContext) }
    val content = remember { StudioContent(context.applicationContext) }
    val navigator = remember { Navigator(store) }
    val readiness = rememberDisplayReadiness()
    // The process-wide switches follow the stored settings on every recomposition.
    StudioRuntime.haptics = store.flag("haptics", true)
    StudioRuntime.showNames = store.flag("names")
    Projector.enabled = store.flag("projector")
    LaunchedEffect(incoming) {
        val uri = incoming ?: return@LaunchedEffect
        if (!navigator.link(uri, content)) Toast.makeText(context, "This link is not supported by Colour Studio.", Toast.LENGTH_SHORT).show()
        handled()
    }
    val route = navigator.route
    // Colour-sensitive routes stay light whatever the system says.
    val dark = store.text("appearance") == "system" && isSystemInDarkTheme() && !isColourSensitiveRoute(route)
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        BackHandler(enabled = route.isNotEmpty()) { navigator.back() }
        Scaffold(bottomBar = {
            NavigationBar {
                tabs.forEach { (id, label, icon) -> NavigationBarItem(navigator.tab == id, { navigator.tab(id) }, { Icon(icon, null) }, label = { Text(label) }) }
            }
        }) { padding ->
            Column(Modifier.padding(padding)) {
                if (isColourSensitiveRoute(route)) {
                    ColourDisplayNotice(readiness) { navigator.go("display") }
                    ExerciseBrightness(store.flag("steady-brightness"), store.number("exercise-brightness", 50))
                }
                AnimatedContent(navigator.tab to route, transitionSpec = {
                    if (store.flag("calm")) EnterTransition.None togetherWith ExitTransition.None else fadeIn() togetherWith fadeOut()
                }, label = "route") { (tab, shown) -> Screen(tab, shown, content, store, navigator, readiness) }
            }
        }
    }
}

@Composable
private fun Screen(tab: String, route: String, c: StudioContent, s: StudioStore, n: Navigator, readiness: DisplayReadiness) {
    val context = LocalContext.current
    val id = route.substringAfter('/')
    when (route.substringBefore('/')) {
        "" -> when (tab) {
            "learn" -> LearnPage(c, s, n)
            "search" -> SearchPage(c, n)
            "play" -> PlayPage(c, s, n)
            "notebook" -> NotebookPage(c, s, n)
            else -> TodayPage(c, s, n)
        }
        "daily" -> DailyPage(c, s)
        "review" -> ReviewPage(c, s)
        "pilot" -> PilotPage(c, s)
        "about" -> AboutPage()
        "display" -> DisplayCheckPage(s, readiness) { n.back() }
        "settings" -> SettingsPage(s, n, imported = { state ->
            s.restore(state)
            Reminders.schedule(context, s)
            Toast.makeText(context, "Backup restored", Toast.LENGTH_SHORT).show()
        }, onDisplayCheck = { n.go("display") })
        "noticed" -> NoticedPage(s)
        "classroom" -> ClassroomPage(c, s, n)
        "exercise" -> ExercisePage(id, c, s, n) { n.go("display") }
        "mission" -> c.missions.firstOrNull { it.text("id") == id }?.let { MissionPage(it, c, s) }
        "term" -> TermPage(c, id)
        "paper" -> PaperPage(c, s, id.toInt())
        "endless" -> EndlessPage(c, s)
        "paperbox" -> PaperboxPage(c, s, n)
    }
}
