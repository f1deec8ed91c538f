/*
 * Tests the board tab under Robolectric using AppHarness helpers such as launch, connected, click,
 * type and waitFor. They cover the board, prompt and coach reports fetched from the bridge, and
 * the error shown with no address or no computer. They also cover projects kept in ProjectStore,
 * the work log saved as JSON in prefs, and the daily review copied to the clipboard. Some tests
 * check persisted state directly, not only what the screen shows.
 */
package com.solvevex.phonebuddy

import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardTest : AppHarness() {
    // J12: the board and the prompt report come back and show.
    @Test fun boardAndPromptReportAreShown() {
        connected()
        click("看板")
        click("刷新看板")
        waitFor("3 个项目：1 个已完成，2 个卡住")
        waitFor("今天完成 1 · 卡住 2")
        waitFor("数据看板  20%  卡住，下一步：找运维开只读账号")
        waitFor("卡点：数据看板：拿不到线上库权限")
        waitFor("提问体检：4 条 · 得分 ")
        waitFor("· 太短，说不清要什么（2 次，50%）例：报错了")
    }

    @Test fun boardWithoutAnAddressOrComputerSaysWhy() {
        launch()
        click("看板")
        click("刷新看板")
        // With no address saved yet, a refresh gives the connect-first hint rather than a fetch
        // error.
        waitFor("还没连接电脑：先在「设置」里填地址")
        // commit() writes synchronously, so the recreated activity reads the saved address;
        // stopping the bridge afterwards makes the fetch itself fail.
        prefs.edit().putString("url", address).commit()
        scenario!!.recreate()
        bridge.stop()
        click("看板")
        click("刷新看板")
        waitFor("取不到看板：")
    }

    // J13: the coach report reaches the computer with the device token.
    @Test fun coachReportIsShown() {
        connected()
        click("看板")
        click("体检报告")
        waitFor("共 4 条提问")
        waitFor("先改「太短，说不清要什么」")
    }

    // J14: add, edit and delete a project; the list survives a restart.
    @Test fun projectsAreAddedEditedDeletedAndKept() {
        launch()
        click("看板")
        click("新建项目")
        type("任务名", "官网")
        type("进展（已完成的关键步骤）", "30")
        click("推进中")
        type("卡点（差什么）", "缺图")
        click("保存")
        waitFor("卡点：缺图")
        waitFor("30%")
        click("记录进展")
        type("进展（已完成的关键步骤）", "80")
        type("下一步", "找设计要图")
        click("保存")
        waitFor("下一步：找设计要图")
        scenario!!.recreate()
        click("看板")
        waitFor("80%")
        // Reads storage directly, so the single project must really have been saved, not only
        // shown again after the restart.
        assertEquals(1, ProjectStore.load(app).size)
        click("记录进展")
        click("删除")
        // Waits until no 记录进展 row remains, which means the only project is gone.
        waitUntil { nodes("记录进展").fetchSemanticsNodes().isEmpty() }
        assertTrue(ProjectStore.load(app).isEmpty())
    }

    // J15: a tag and a sentence become today's entry at the top; a blank draft is refused.
    @Test fun workLogSavesTaggedEntriesNewestFirst() {
        launch()
        click("看板")
        // The field is still empty here, so the tag is refused with a hint and nothing is saved;
        // only the two later taps add entries.
        click("卡住了")
        waitFor("先写一句做了什么，再点标签")
        type("一句话：做了什么", "等后端接口")
        click("卡住了")
        type("一句话：做了什么", "和产品对齐了首页")
        click("对齐了")
        val today = LocalInsight.todayStr()
        waitFor("$today [对齐了] 和产品对齐了首页")
        // The log is a JSON array string under worklog; index 0 holds the later entry, so new
        // entries go first.
        val saved = org.json.JSONArray(prefs.getString("worklog", "[]"))
        assertEquals("$today [对齐了] 和产品对齐了首页", saved.getString(0))
        assertEquals("$today [卡住了] 等后端接口", saved.getString(1))
    }

    // J16: the daily review counts the projects and copies its report.
    @Test fun dailyReviewShowsFiguresAndCopiesTheReport() {
        // One project is finished at 100 and one is at 40 with a blocker, so the average is
        // (100+40)/2 = 70%, with 1 in progress, 1 blocked and 1 done.
        ProjectStore.save(app, listOf(
            LocalProject("a", "官网", 100, "已完成", "", "", "12-15"),
            LocalProject("b", "看板", 40, "推进中", "缺权限", "", "12-16"),
        ))
        launch()
        click("看板")
        click("今日复盘")
        waitFor("项目 2 个 · 在推进 1 · 平均进度 70% · 卡点 1 · 已完成 1")
        waitFor("1 个卡点旁边没有动作")
        click("复制")
        // Takes the text of the first clip item that 复制 placed on the system clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("今日汇报 · ${LocalInsight.todayStr()}"))
        assertTrue(clip.contains("- 看板：缺权限"))
    }
}
