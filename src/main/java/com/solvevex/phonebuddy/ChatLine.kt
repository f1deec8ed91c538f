package com.solvevex.phonebuddy

// 聊天历史一行
data class ChatLine(val role: String, val text: String)
