/*
 * Holds the learner's typed guess and a reveal flag in saveable state, and renders the answer
 * block only once the commit action has set the flag.
 */
package com.lanlalor.colourstudio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

// The reading lab screen shows a lesson's question, a prediction field, a commit action and,
// once committed, the revealed answer and takeaway.
@Composable
fun ReadingLab(lesson: JSONObject) {
    // rememberSaveable keeps the guess and flag across configuration changes.
    var prediction by rememberSaveable { mutableStateOf("") }
    var revealed by rememberSaveable { mutableStateOf(false) }
    Body(lesson.text("question"))
    OutlinedTextField(prediction, { prediction = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Your prediction") }, minLines = 2)
    // The second argument is false while the guess is empty or only whitespace.
    Action("Commit my prediction", prediction.isNotBlank()) { revealed = true }
    // Nothing here sets revealed back to false, so later edits leave the answer shown.
    if (revealed) {
        Body(lesson.text("reveal"))
        Eyebrow("Take this with you")
        Body(lesson.text("takeaway"))
        Note(lesson.text("source"))
    }
}
