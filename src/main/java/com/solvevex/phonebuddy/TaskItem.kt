/*
 * Holds a task's id, space, space directory, title, active flag and update time.
 */
package com.solvevex.phonebuddy

data class TaskItem(
    val id: String,
    val space: String,
    val spaceDir: String,
    val title: String,
    val active: Boolean,
    val updatedAt: Long
)
