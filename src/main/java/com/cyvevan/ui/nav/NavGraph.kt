/*
 * Builds the app's navigation host and maps each route string to a screen composable. Each
 * screen's callbacks become navigate or popBackStack calls on one shared controller, and Home is
 * the start destination. Route arguments are read back from the back-stack entry: a
 * comma-separated id string for the multi list, and Long test ids for mind map and result. The
 * remembered startMultiSelection flag links the multi list to Home: the list sets it and pops
 * back, and Home reads it and clears it through onMultiSelectionStarted.
 */
package com.cyvevan.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cyvevan.di.LocalAppContainer
import com.cyvevan.ui.about.AboutScreen
import com.cyvevan.ui.auth.AccountScreen
import com.cyvevan.ui.auth.LoginScreen
import com.cyvevan.ui.auth.RegisterScreen
import com.cyvevan.ui.home.HomeScreen
import com.cyvevan.ui.mindmap.MindMapScreen
import com.cyvevan.ui.multi.MultiListScreen
import com.cyvevan.ui.multi.MultiResultScreen
import com.cyvevan.ui.result.ResultScreen
import com.cyvevan.ui.stimulus.StimulusScreen
import com.cyvevan.ui.trash.TrashScreen

/**
 * [AppNavGraph]：应用级导航图。
 *
 * 路由列表：
 * - [Route.Home]：主页
 * - `multi?start={start}`：多题型列表页（可带预选的测验 id）
 * - `multi/{id}`：多题型结果
 * - [Route.Stimulus]：刺激呈现（选定后跳转到脑图页）
 * - `mindmap/{testId}`：脑图构建
 * - `result/{testId}`：单次测验结果
 * - [Route.Trash]：回收站
 * - [Route.About]：关于
 * - [Route.Account]：账号与同步
 * - [Route.Login] / [Route.Register]：账号登录与注册子页
 *
 * 根容器为 [androidx.navigation.compose.NavHost]，起始目标为 [Route.Home.path]。
 * 登录/注册成功后的同步通过 [LocalAppContainer] 提供的容器完成。
 */
@Composable
fun AppNavGraph() {
    // controller：NavController，唯一导航入口。所有 composable 的跳转都通过它
    // navigate / popBackStack 完成，屏间不直接操作其他页面的状态。
    val controller = rememberNavController()

    // Read once during composition and used only by the login and register callbacks to reach the
    // auth store and the sync coordinator.
    val appContainer = LocalAppContainer.current
    // 多题型列表页请求多选时置为 true 并回到主页，主页据此进入多选模式后复位。
    var startMultiSelection by remember { mutableStateOf(false) }

    // Every string passed to navigate must match one of the route patterns declared below, or no
    // destination is found.
    NavHost(navController = controller, startDestination = Route.Home.path) {
        // Home gets the current flag value on each recomposition, so a true set by the multi list
        // shows up when Home is visible again.
        composable(Route.Home.path) {
            HomeScreen(
                onOpenStimulus = { controller.navigate(Route.Stimulus.path) },
                onOpenMindMap = { testId -> controller.navigate("mindmap/$testId") },
                onOpenResult = { testId -> controller.navigate("result/$testId") },
                onOpenTrash = { controller.navigate(Route.Trash.path) },
                onOpenAbout = { controller.navigate(Route.About.path) },
                onOpenAccount = { controller.navigate(Route.Account.path) },
                // 多题型：不带预选或带预选的测验 id 进入列表页
                onStartMulti = { controller.navigate(Route.MultiList().path) },
                onStartMultiWithSelection = { ids ->
                    controller.navigate(Route.MultiList(ids).path)
                },
                startMultiSelection = startMultiSelection,
                onMultiSelectionStarted = { startMultiSelection = false },
            )
        }
        // 多题型（MULTI）入口：
        // - multi?start=ids：列表页
        // - multi/{id}：多题型结果
        composable(
            route = "multi?start={start}",
            arguments = listOf(
                navArgument("start") {
                    // With nullable and an empty default, opening "multi" with no query still
                    // matches this route, and start reads as an empty string.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = ""
                },
            ),
        ) { entry ->
            // "580,571" → List<Long>；空串/缺省 → null
            val quiz = entry.arguments?.getString("start")
                ?.split(",")
                ?.mapNotNull { it.toLongOrNull() }
                ?.takeIf { it.isNotEmpty() }
            // The parse above turns "" into [""], then into an empty list, then into null, so
            // createFromQuizIds is null when there is no preselection. "580,x" yields [580]
            // because tokens that are not numbers are dropped.
            MultiListScreen(
                onBack = { controller.popBackStack() },
                onOpenResult = { batchId -> controller.navigate("multi/$batchId") },
                onStartMulti = {
                    startMultiSelection = true
                    controller.popBackStack(Route.Home.path, inclusive = false)
                },
                createFromQuizIds = quiz,
            )
        }
        // The id is declared as a string and passed through unparsed. Because it is a required
        // path segment, the non-null assertions below rely on it always being present.
        composable(
            route = "multi/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            val batchId = entry.arguments!!.getString("id")!!
            MultiResultScreen(
                id = batchId,
                onBack = { controller.popBackStack() },
                onOpenTest = { testId -> controller.navigate(Route.Result(testId).path) },
            )
        }
        // popUpTo Home removes Stimulus from the stack before the mind map opens, so Back from the
        // mind map goes straight to Home.
        composable(Route.Stimulus.path) {
            StimulusScreen(
                // 选定后跳到脑图页，并把栈收回到主页之上
                onPathChosen = { testId -> controller.navigate("mindmap/$testId") { popUpTo(Route.Home.path) } },
                onCancel = { controller.popBackStack() },
            )
        }
        // Because the argument is typed Long, the id built into "mindmap/$testId" must be in Long
        // form to match this route.
        composable(
            route = "mindmap/{testId}",
            arguments = listOf(
                navArgument("testId") { type = NavType.LongType },
            ),
        ) { entry ->
            val testId = entry.arguments!!.getLong("testId")
            // The arguments are passed by position: test id, then the completion callback, then
            // the back callback. Completion opens the result page for the same test id and pops up
            // to Home without removing it, so the mind map leaves the stack.
            MindMapScreen(
                testId,
                // 完成后跳到结果页，并把栈收回到主页之上
                { controller.navigate("result/$testId") { popUpTo(Route.Home.path) } },
                { controller.popBackStack() },
            )
        }
        composable(
            route = "result/{testId}",
            arguments = listOf(navArgument("testId") { type = NavType.LongType }),
        ) { entry ->
            val testId = entry.arguments!!.getLong("testId")
            // Back pops to Home even when this page was opened from a multi result, which also
            // drops the entries in between.
            ResultScreen(
                testId = testId,
                // 返回直接回到主页
                onBack = { controller.popBackStack(Route.Home.path, inclusive = false) },
                onOpenAccount = { controller.navigate(Route.Account.path) },
            )
        }
        // Trash and About only need a single pop to return to the page below them.
        composable(Route.Trash.path) { TrashScreen(onBack = { controller.popBackStack() }) }
        composable(Route.About.path) { AboutScreen(onBack = { controller.popBackStack() }) }
        // 账号与同步页
        composable(Route.Account.path) {
            // Login and Register are pushed on top of Account, which lets the register flow pop
            // back to this entry.
            AccountScreen(
                onLogin = { controller.navigate(Route.Login.path) },
                onRegister = { controller.navigate(Route.Register.path) },
                onBack = { controller.popBackStack() },
            )
        }
        // 登录页。成功后以当前用户 id 通知同步协调器，然后返回上一页
        composable(Route.Login.path) {
            // If userId() returns null, the sync call is skipped but the page still pops.
            // Switching to Register removes Login first, so the two pages never stack on each
            // other.
            LoginScreen(
                onLoggedIn = {
                    appContainer.authStore.userId()?.let { appContainer.syncCoordinator.onLogin(it) }
                    controller.popBackStack()
                },
                onOpenRegister = {
                    controller.navigate(Route.Register.path) { popUpTo(Route.Login.path) { inclusive = true } }
                },
                onBack = { controller.popBackStack() },
            )
        }
        // 注册页。成功后以当前用户 id 通知同步协调器，然后回到账号页
        composable(Route.Register.path) {
            // popBackStack to Account with inclusive false leaves Account on top. If Account is
            // not in the stack, the call pops nothing.
            RegisterScreen(
                onDone = {
                    appContainer.authStore.userId()?.let { appContainer.syncCoordinator.onLogin(it) }
                    controller.popBackStack(Route.Account.path, inclusive = false)
                },
                onSwitchToLogin = {
                    controller.navigate(Route.Login.path) { popUpTo(Route.Register.path) { inclusive = true } }
                },
                onBack = { controller.popBackStack() },
            )
        }
    }
}
