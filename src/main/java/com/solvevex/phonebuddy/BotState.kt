/*
 * Names four bot states: idle, listening, thinking and speaking.
 */
package com.solvevex.phonebuddy

enum class BotState { IDLE, LISTENING, THINKING, SPEAKING }
