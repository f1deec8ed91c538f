/*
 * Derives summary numbers, a plain-text daily report and short rule-based tips from a list of
 * projects and the given worklog lines. stat is shared, and advice reuses its total and blocker
 * counts. A project counts as done when its status is "已完成" or its progress is at least 100. The
 * same rule keeps finished projects out of the missing-next-step tip.
 */
package com.solvevex.phonebuddy

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LocalInsight {
    data class Stat(val total: Int, val active: Int, val avg: Int, val blockers: Int, val done: Int)

    fun stat(list: List<LocalProject>): Stat {
        val total = list.size
        val done = list.count { it.status == "已完成" || it.progress >= 100 }
        val active = total - done
        /**
         * Average progress is truncated to an Int, so [33, 34] gives 33, and an empty list gives
         * 0.
         */
        val avg = if (list.isEmpty()) 0 else (list.map { it.progress }.average()).toInt()
        val blockers = list.count { it.blocker.isNotBlank() }
        return Stat(total, active, avg, blockers, done)
    }

    /**
     * Month and day only, such as "03-07", with no year.
     */
    fun todayStr(): String = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date())

    // 本地日报模板：按 进展 / 卡点 / 明日 三段拼
    fun report(list: List<LocalProject>, worklogToday: List<String>): String {
        val sb = StringBuilder()
        sb.appendLine("今日汇报 · ${todayStr()}")
        sb.appendLine()
        sb.appendLine("一、进展")
        if (list.isEmpty()) sb.appendLine("（还没有项目，先去「项目」页加一个）")
        else list.sortedByDescending { it.progress }.forEach {
            sb.append("- ${it.name}：${it.progress}%（${it.status}）")
            if (it.next.isNotBlank()) sb.append("，下一步：${it.next}")
            sb.appendLine()
        }
        sb.appendLine()
        sb.appendLine("二、卡点")
        val b = list.filter { it.blocker.isNotBlank() }
        if (b.isEmpty()) sb.appendLine("（无）")
        else b.forEach { sb.appendLine("- ${it.name}：${it.blocker}") }
        sb.appendLine()
        sb.appendLine("三、明日待办")
        val nx = list.filter { it.next.isNotBlank() }
        if (nx.isEmpty()) sb.appendLine("（还没有写下一步）")
        else nx.forEach { sb.appendLine("- ${it.name}：${it.next}") }
        if (worklogToday.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("今日工作账 ${worklogToday.size} 条")
        }
        return sb.toString()
    }

    // 本地顾问：拿项目数据按规则给建议
    fun advice(list: List<LocalProject>, worklogToday: List<String>): List<String> {
        val tips = mutableListOf<String>()
        val s = stat(list)

        if (s.total > 5) tips.add("同时推 ${s.total} 个项目偏多，建议收敛到 3 个主线，其余标「等待」")

        val noNext = list.filter { it.next.isBlank() && it.status != "已完成" && it.progress < 100 }
        if (noNext.isNotEmpty()) tips.add("${noNext.size} 个项目没写下一步（${noNext.take(2).joinToString("、") { it.name }}）——没有下一步的项目，第二天基本就停在那了")

        val blkNoNext = list.filter { it.blocker.isNotBlank() && it.next.isBlank() }
        if (blkNoNext.isNotEmpty()) tips.add("${blkNoNext.size} 个卡点旁边没有动作（${blkNoNext.take(2).joinToString("、") { it.name }}），写完卡点顺手补一句「谁去解」")

        if (s.blockers >= 3) tips.add("卡点已经堆到 ${s.blockers} 个，先挑一个最堵的当天解掉，比同时开工会更快")

        val doneUnder100 = list.filter { it.status == "已完成" && it.progress < 100 }
        if (doneUnder100.isNotEmpty()) tips.add("${doneUnder100.size} 个项目标了「已完成」但进度没到 100，把数字补上，否则汇总的时候口径会打架")

        if (worklogToday.isNotEmpty()) {
            // Text after the first space must reach 12 characters. "03-07 [完成了] 写完了" leaves "[完成了]
            // 写完了", which is 9 characters, so it counts as thin. An entry without a space counts
            // as thin too.
            val thin = worklogToday.count { it.substringAfter(" ", "").length < 12 }
            // Strictly more than half: 2 thin entries out of 4 add no tip, while 3 out of 4 do.
            if (thin * 2 > worklogToday.size) tips.add("今天 ${worklogToday.size} 条记录里有一半太短，补上「对象 + 结论」，晚上汇总才不用回忆")
            val block = worklogToday.count { it.contains("[卡住了]") }
            if (block >= 2) tips.add("今天有 $block 次「卡住了」，连续受堵时先停下来定一个人、一个动作，别硬推")
        } else {
            tips.add("今天还没有工作账，随手记一条（选个标签说一句话就够）")
        }

        // An empty worklog always adds a tip, so this fallback appears only when today has entries
        // and no rule fired.
        if (tips.isEmpty()) tips.add("状态挺健康：项目都有下一步，卡点也都有动作。保持。")
        // Tips keep their insertion order, so the first four rules that fire are the ones kept.
        return tips.take(4)
    }
}
