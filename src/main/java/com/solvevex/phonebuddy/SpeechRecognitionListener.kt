/*
 * Adapts Android's RecognitionListener to three callbacks: the ready prompt and partial text go to
 * onPartial, mapped error messages to onError, and the final text to onResult.
 */
package com.solvevex.phonebuddy

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

class SpeechRecognitionListener(
    private val onPartial: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onResult: (String) -> Unit
) : RecognitionListener {
    /**
     * The ready prompt uses the partial-text channel, so the same view shows it until real text
     * replaces it.
     */
    override fun onReadyForSpeech(params: Bundle?) {
        onPartial("请说话…")
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onError(error: Int) {
        // Three known codes get fixed messages; any other code is shown with its number, such as
        // code=5.
        val msg = when (error) {
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有检测到说话"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "缺少麦克风权限"
            SpeechRecognizer.ERROR_NO_MATCH -> "没听清，再试一次"
            else -> "识别错误 code=$error"
        }
        onError(msg)
    }
    override fun onResults(results: Bundle?) {
        // Takes the first hypothesis; a missing bundle or empty list yields an empty string, which
        // is still passed to onResult.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            ?: ""
        onResult(text)
    }
    override fun onPartialResults(partialResults: Bundle?) {
        // Uses the latest partial hypothesis and skips empty ones so the prompt is not blanked.
        val preview = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.lastOrNull() ?: ""
        if (preview.isNotEmpty()) onPartial(preview)
    }
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
