package com.solvevex.phonebuddy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TasksTest : AppHarness() {
    // J10: the current task shows, 刷新 picks up new lines, and an empty reply keeps the old ones.
    @Test fun currentTaskChatRefreshesAndKeepsItsLinesOnAnEmptyReply() {
        connected()
        waitFor("报名表单接口")
        waitFor("已接上邮件服务，提交后会发确认邮件。")
        click("发送")
        type("手动输入", "邮件里加上活动时间")
        click("发送")
        waitUntil { sent("command").isNotEmpty() }
        click("刷新")
        waitFor("邮件里加上活动时间")
        // A new task is current and has no lines yet.
        click("全部任务")
        click("＋　新建任务")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        click("关闭")
        click("刷新")
        waitFor("新任务 t4")
        waitFor("邮件里加上活动时间")
    }

    // J11: tasks newest first, spaces with counts; a space and 看全部; a task's conversation; 新建任务.
    @Test fun taskListOpensSpacesTasksAndCreatesOne() {
        connected()
        click("全部任务")
        waitFor("登录页报错排查")
        val tops = listOf("登录页报错排查", "首页改成两栏布局").map { nodes(it).fetchSemanticsNodes()[0].positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        waitFor("空间（2）")
        click("小程序", last = true)
        waitFor("空间：小程序")
        waitUntil { nodes("首页改成两栏布局").fetchSemanticsNodes().isEmpty() }
        click("看全部")
        waitFor("首页改成两栏布局")
        click("首页改成两栏布局")
        waitFor("首页改成左右两栏")
        click("关闭")
        click("全部任务")
        click("＋　新建任务")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已在电脑上新建任务" }
        waitFor("新任务 t4")
    }

    @Test fun taskListLosingTheComputerSaysSo() {
        connected()
        click("全部任务")
        waitFor("登录页报错排查")
        // The computer goes away while the list is open.
        bridge.stop()
        waitFor("连上电脑才能新建")
        waitFor("没连上电脑，看不到任务列表")
    }
}
