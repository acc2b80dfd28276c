/*
 * Hosts the app's single activity and a Compose root that picks which screen to show from a set of
 * remembered flags, with no navigation library involved. AppRoot keeps all navigation state
 * locally: a splash flag, a nullable login flag, the current user, the selected tab, and overlay
 * flags for the detail, submit, review and my-submissions screens. The outer when checks these
 * flags in a fixed priority, and the tabbed scaffold appears only once every overlay is cleared.
 * Screens change this state only through the callbacks passed to them, and each back callback
 * clears its own flag.
 */
package xyz.obdanix.applib

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import kotlinx.coroutines.launch
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.User
import xyz.obdanix.applib.ui.screens.AuthScreen
import xyz.obdanix.applib.ui.screens.CategoryScreen
import xyz.obdanix.applib.ui.screens.DetailScreen
import xyz.obdanix.applib.ui.screens.FavoritesScreen
import xyz.obdanix.applib.ui.screens.HomeScreen
import xyz.obdanix.applib.ui.screens.MySubmissionsScreen
import xyz.obdanix.applib.ui.screens.ProfileScreen
import xyz.obdanix.applib.ui.screens.ReviewScreen
import xyz.obdanix.applib.ui.screens.SearchScreen
import xyz.obdanix.applib.ui.screens.SplashScreen
import xyz.obdanix.applib.ui.screens.SubmitScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = colorResource(R.color.primary),
                    secondary = colorResource(R.color.primary_dark),
                ),
            ) {
                // The client is built from the activity context and handed to every screen below,
                // so all of them share this one instance.
                AppRoot(ApiClient.get(this))
            }
        }
    }
}

@Composable
fun AppRoot(client: ApiClient) {
    var showSplash by remember { mutableStateOf(true) }
    // Null means the session check in LaunchedEffect has not finished yet, true or false is its
    // answer; null shows a spinner once the splash is gone.
    var loggedIn by remember { mutableStateOf<Boolean?>(null) }
    // An empty User until a profile is loaded, and reset to empty again on logout.
    var user by remember { mutableStateOf(User()) }
    var currentTab by remember { mutableStateOf(Tab.Home) }
    // A non-null id opens DetailScreen above every other screen except splash and auth.
    var detailId by remember { mutableStateOf<Int?>(null) }
    var showSubmit by remember { mutableStateOf(false) }
    var showReview by remember { mutableStateOf(false) }
    var showMySubmissions by remember { mutableStateOf(false) }
    // Passed to CategoryScreen as its starting category, set when Home taps a category.
    var categoryFilter by remember { mutableStateOf<String?>(null) }
    var searchKeyword by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()

    // Restore the cached session, then refresh the profile while keeping the local token.
    LaunchedEffect(Unit) {
        loggedIn = client.isLoggedIn()
        if (loggedIn == true) {
            try {
                user = client.cachedUser()
                // Any exception is swallowed, so a failing fetchMe leaves the cached user in
                // place, and a failing cachedUser leaves the empty default.
                user = client.fetchMe().copy(token = user.token)
            } catch (e: Exception) { }
        }
    }

    when {
        // Splash is shown first even while the session check runs concurrently, so its dismissal
        // order against that check does not matter.
        showSplash -> {
            SplashScreen { showSplash = false }
        }
        loggedIn == null -> {
            Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(Modifier.aspectRatio(1f))
            }
        }
        loggedIn != true -> {
            // loggedIn becomes true right away while the profile refresh runs in the background,
            // so the tabs can render with the cached user before fetchMe returns.
            AuthScreen(client) {
                scope.launch {
                    try {
                        val cached = client.cachedUser()
                        user = cached
                        user = client.fetchMe().copy(token = cached.token)
                    } catch (e: Exception) { }
                }
                loggedIn = true
            }
        }
        // Detail is checked before showMySubmissions, so opening an app from MySubmissionsScreen
        // keeps that flag set and backing out of detail returns to the submissions list.
        detailId != null -> {
            DetailScreen(
                client = client,
                appId = detailId!!,
                isAdmin = user.isAdmin,
                devQq = user.qq,
                onBack = { detailId = null },
                onReport = {},
            )
        }
        showSubmit -> {
            SubmitScreen(
                client = client,
                onBack = { showSubmit = false },
                onSubmitted = { _, _ ->
                    showSubmit = false
                    currentTab = Tab.Profile
                },
            )
        }
        showReview -> {
            ReviewScreen(client = client, onBack = { showReview = false })
        }
        showMySubmissions -> {
            MySubmissionsScreen(
                client = client,
                onBack = { showMySubmissions = false },
                onOpenApp = { id -> detailId = id },
            )
        }
        else -> {
            Scaffold(
                bottomBar = {
                    SakuraBottomNav(
                        currentTab = currentTab,
                        onTabSelected = { tab ->
                            if (tab == Tab.Category) categoryFilter = null
                            currentTab = tab
                        },
                    )
                },
            ) { padding ->
                Box(Modifier.padding(padding)) {
                    when (currentTab) {
                        Tab.Home -> HomeScreen(
                            client = client,
                            onOpenApp = { id -> detailId = id },
                            onCategoryTap = { sub ->
                                categoryFilter = sub
                                currentTab = Tab.Category
                            },
                            onNavigate = { route ->
                                if (route == "submit") {
                                    // Only two route forms are handled: "submit" opens the submit
                                    // overlay, and a route such as "search:notes" sets the keyword
                                    // to "notes" and switches to Search; any other route is
                                    // ignored.
                                    showSubmit = true
                                } else if (route.startsWith("search:")) {
                                    searchKeyword = route.removePrefix("search:")
                                    currentTab = Tab.Search
                                }
                            },
                        )
                        Tab.Category -> CategoryScreen(
                            api = client,
                            initialCategory = categoryFilter,
                            onAppClick = { id -> detailId = id },
                        )
                        Tab.Search -> SearchScreen(
                            client = client,
                            initialKeyword = searchKeyword,
                            onOpenApp = { id -> detailId = id },
                        )
                        Tab.Favorites -> FavoritesScreen(
                            api = client,
                            onAppClick = { id -> detailId = id },
                        )
                        // Logout sets loggedIn to false rather than null, so the auth screen shows
                        // without the spinner, while currentTab and the other flags keep their
                        // values across a new login.
                        Tab.Profile -> ProfileScreen(
                            client = client,
                            user = user,
                            onLogout = {
                                loggedIn = false
                                user = User()
                            },
                            onOpenReview = { showReview = true },
                            onOpenMySubmissions = { showMySubmissions = true },
                        )
                    }
                }
            }
        }
    }
}
