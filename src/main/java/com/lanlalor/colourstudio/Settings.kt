/*
 * Builds the Compose screens for studio settings, classroom link sharing, spaced review, practice
 * observations and an opt-in pilot quiz. Each screen reads and writes a shared StudioStore through
 * string keys such as "reminders", "cohort", "suggestions" and "pilot-results", so a key written
 * on one page changes what another page shows. Navigation goes through a Navigator, either by
 * route name or by a parsed link. Review and pilot cards come from the StudioContent JSON. Side
 * effects reach Android through activity-result launchers, toasts, share intents and the Reminders
 * and Projector helpers.
 */
package com.lanlalor.colourstudio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import org.json.JSONObject

/**
 * Puts the title, plus a note when detail is not blank, in a column that takes the remaining
 * width, with the switch on the right. The switch only shows the checked value it is given, so it
 * moves only when the caller stores the new value and recomposes.
 */
@Composable
fun SettingToggle(title: String, detail: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium); if (detail.isNotBlank()) Note(detail) }; Switch(checked, onCheckedChange) }
}

/**
 * Registers its three launchers before any conditional UI, because launchers have to be created on
 * every composition. Their callbacks capture the current context and store.
 */
@Composable
fun SettingsPage(s: StudioStore, n: Navigator, imported: (JSONObject) -> Unit, onDisplayCheck: () -> Unit) {
    val ctx = LocalContext.current
    // Controls whether the reset confirmation dialog is shown. It uses plain remember, so an open
    // dialog closes if the activity is recreated.
    var reset by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled, and then nothing is written. Any exception,
    // including the !! on a null output stream, is passed to showError.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-colourstudio-backup")) { uri ->
        if (uri != null) runCatching { ctx.contentResolver.openOutputStream(uri)!!.use { it.write(StudioBackup.export(s)) } }.onSuccess { Toast.makeText(ctx, "Backup saved", Toast.LENGTH_SHORT).show() }.onFailure { showError(ctx, it) }
    }
    // The decoded JSONObject goes to the imported callback and is not applied here. Failures while
    // reading, decoding or inside the callback all appear as a toast.
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // Reads at most one byte past 64 MiB
        if (uri != null) runCatching { imported(StudioBackup.decode(ctx.contentResolver.openInputStream(uri)!!.use { it.readNBytes(64 * 1024 * 1024 + 1) })) }.onFailure { showError(ctx, it) }
    }
    // Stores the permission result itself under "reminders", so a denial leaves the toggle off and
    // reminders are scheduled only after a grant.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> s.set("reminders", granted); if (granted) Reminders.schedule(ctx, s) }
    Page {
        Title("Make the studio yours.")
        Eyebrow("Seeing and interaction")
        SettingToggle("Haptics", "Subtle feedback where the device supports it.", s.flag("haptics", true)) { s.set("haptics", it) }
        SettingToggle("Calm motion", "Keep transitions quiet.", s.flag("calm")) { s.set("calm", it) }
        SettingToggle("Show paper names", "Keep labels available alongside colour.", s.flag("names")) { s.set("names", it) }
        // The value is stored as text, either "system" or "light"; any other stored value shows
        // the switch as off.
        SettingToggle("Match system appearance", "Colour-sensitive experiments stay light.", s.text("appearance") == "system") { s.set("appearance", if (it) "system" else "light") }
        PaperCard("Display check", "Screen filters, colour modes and optional steady brightness.", onClick = onDisplayCheck)
        Eyebrow("Comparison profile")
        // Draws one radio button per Vision entry and stores the enum name; with nothing stored,
        // the entry named none is selected.
        Vision.entries.forEach { vision -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(s.text("vision", "none") == vision.name, { s.set("vision", vision.name) }); Text(vision.title) } }
        Note("Colour-vision profiles are approximations. They do not reproduce an individual's sight.")
        Eyebrow("Review reminders")
        // Turning the switch on does not set the flag; the permission callback does that. Turning
        // it off clears the flag and cancels scheduled reminders.
        SettingToggle("Local reminders", "Optional, delivered by Android on this device.", s.flag("reminders")) { if (it) permission.launch(Manifest.permission.POST_NOTIFICATIONS) else { s.set("reminders", false); Reminders.cancel(ctx) } }
        // Holds an unsaved draft, seeded from the store with "18:00" as the default.
        // rememberSaveable keeps edits across recreation, but the store changes only through the
        // button below.
        var time by rememberSaveable { mutableStateOf(s.text("reminder-time", "18:00")) }
        OutlinedTextField(time, { time = it }, Modifier.fillMaxWidth(), label = { Text("Time (HH:MM)") }, singleLine = true)
        // LocalTime.parse acts as the check: "18:00" passes, while "6pm" or "25:00" throws, so
        // nothing is stored. The value is stored before Reminders.schedule runs, so scheduling
        // reads the new time.
        OutlinedButton({ runCatching { LocalTime.parse(time); s.set("reminder-time", time); Reminders.schedule(ctx, s) }.onFailure { showError(ctx, it) } }) { Text("Set reminder time") }
        Eyebrow("Your data")
        // Turning suggestions off removes the recorded "signals" straight from s.state, so it
        // calls save explicitly.
        SettingToggle("Personal suggestions", "Show private suggestions based on saved practice on this device.", s.flag("suggestions")) { s.set("suggestions", it); if (!it) { s.state.remove("signals"); s.save() } }
        PaperCard("What Colour Studio noticed", onClick = { n.go("noticed") })
        // LocalDate.toString gives the ISO year-month-day form, so each day gets its own suggested
        // file name.
        Action("Export a backup") { export.launch("ColourStudio-${LocalDate.now()}.colourstudio") }
        // Accepts any MIME type, which leaves the check of the contents to StudioBackup.decode.
        OutlinedButton({ restore.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth()) { Text("Restore a backup") }
        Note("Backups can contain your reflections and reference photos. Store them somewhere private. Automatic cloud backup is disabled for this Android build.")
        PaperCard("Classroom tools", onClick = { n.go("classroom") })
        // Turning projector mode off hides the projector output at once, not only on the next
        // launch.
        SettingToggle("Projector mode", "Show only the experiment plate on a connected presentation display.", s.flag("projector")) { s.set("projector", it); if (!it) Projector.hide() }
        // Clearing "welcome" and opening the threeBowls exercise replays the tour.
        TextButton({ s.set("welcome", false); n.go("exercise/threeBowls") }) { Text("Watch the 90-second tour again") }
        TextButton({ reset = true }) { Text("Reset studies, progress and signals") }
        HorizontalDivider()
        PaperCard("About Colour Studio", "Larkspur Works, contact and how it computes.", onClick = { n.go("about") })
    }
    // On confirm, it cancels reminders before the store is reset, then closes the dialog, switches
    // to the today tab and navigates back. Dismissing or tapping Keep only closes the dialog.
    if (reset) AlertDialog(onDismissRequest = { reset = false }, confirmButton = { TextButton({ Reminders.cancel(ctx); s.reset(); reset = false; n.tab("today"); n.back() }) { Text("Reset") } }, dismissButton = { TextButton({ reset = false }) { Text("Keep") } }, title = { Text("Reset studio?") }, text = { Text("Saved studies, completed steps, reviews and private suggestions will be removed. Settings stay as they are.") })
}

/**
 * Uses the exception message when there is one, or a generic message when it is null.
 */
private fun showError(ctx: Context, e: Throwable) = Toast.makeText(ctx, e.message ?: "The file could not be used.", Toast.LENGTH_LONG).show()

/**
 * Combines the chosen route with an optional cohort into a single link, then shows that link as
 * text and as a QR code, shares it, and can scan a code back through Navigator.link.
 */
@Composable
fun ClassroomPage(c: StudioContent, s: StudioStore, n: Navigator) {
    val ctx = LocalContext.current
    var selected by rememberSaveable { mutableStateOf("colourstudio://learn") }
    var cohort by rememberSaveable { mutableStateOf(s.text("cohort")) }
    var scanned by remember { mutableStateOf(false) }
    val link = selected + if (cohort.isBlank()) "" else "?cohort=" + Uri.encode(cohort.trim().take(40))
    // The QR bitmap is rebuilt only when link changes. Pixel index i maps to column i % 400 and
    // row i / 400, so index 401 is the point (1, 1). The 400-pixel bitmap is drawn at 240dp.
    val bitmap = remember(link) { val size = 400; val matrix = MultiFormatWriter().encode(link, BarcodeFormat.QR_CODE, size, size); val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) AndroidColor.BLACK else AndroidColor.WHITE }; Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) } }
    Page {
        Title("One link, a shared lesson.")
        Body("A classroom link opens the same activity on iPhone or Android when Colour Studio is installed.")
        OutlinedTextField(cohort, { cohort = it }, Modifier.fillMaxWidth(), label = { Text("Optional cohort") })
        // Offers fixed Guide and Daily routes, plus one exercise route for each content item,
        // built from the item's id.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChip(selected == "colourstudio://learn", { selected = "colourstudio://learn" }, { Text("Guide") }); FilterChip(selected == "colourstudio://daily", { selected = "colourstudio://daily" }, { Text("Daily") }); c.items.forEach { item -> val target = "colourstudio://exercise/${item.text("id")}"; FilterChip(selected == target, { selected = target }, { Text(item.text("title")) }) } }
        Image(bitmap.asImageBitmap(), "QR code for $link", Modifier.size(240.dp).align(Alignment.CenterHorizontally))
        Note(link)
        Action("Share classroom link") { ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Share lesson link")) }
        OutlinedButton({ scanned = !scanned }, Modifier.fillMaxWidth()) { Text(if (scanned) "Close scanner" else "Scan a classroom QR code") }
        // Scanned text is parsed as a URI and passed to n.link. The scanner closes only when the
        // link is accepted; otherwise a toast appears and scanning goes on.
        if (scanned) CameraSurface(Vision.none, false, {}) { value -> val uri = Uri.parse(value); if (n.link(uri, c)) scanned = false else Toast.makeText(ctx, "This QR code is not a supported Colour Studio link.", Toast.LENGTH_SHORT).show() }
        PaperCard("Classroom pilot", "Consent, checks and private export.", onClick = { n.go("pilot") })
        Note("Custom links require the app to be installed. Enable Projector mode in Settings to send the plate to a supported connected display. Wired and wireless display support depends on the device.")
    }
}

/**
 * Both lists are remembered without keys, so cards answered on this visit stay on screen until the
 * page leaves composition.
 */
@Composable
fun ReviewPage(c: StudioContent, s: StudioStore) {
    val cards = remember { c.root.array("review").objects() }
    // Keeps only cards whose id is in s.due, in content order, and caps the list at five.
    val eligible = remember { cards.filter { s.due.contains(it.text("id")) }.take(5) }
    Page {
        Title("Keep an idea alive.")
        // Each answer reports the card id and whether it was correct to s.reviewed.
        if (eligible.isEmpty()) Body("No cards are due right now. Finish a guided step to unlock related ideas.") else eligible.forEach { card -> Eyebrow("A small review"); Question(card.text("prompt"), card.array("options").strings(), card.optInt("answer"), card.text("explanation"), card.array("chips").objects().map { it.text("hex") }) { correct -> s.reviewed(card.text("id"), correct) } }
        Note("Review intervals are 1, 3, 7, 14 and 30 days. Practice at your own pace.")
    }
}

/**
 * Shows statistics from saved entries only while personal suggestions are enabled.
 */
@Composable
fun NoticedPage(s: StudioStore) {
    Page {
        Title("What the studio noticed.")
        Body("These suggestions come from your saved work and stay on this device.")
        if (!s.flag("suggestions")) Note("Personal suggestions are off. Enable them in Settings to record practice patterns.")
        else {
            val entries = s.entries
            Body("You have ${entries.size} saved studies and ${s.completed.size} completed steps.")
            if (entries.isEmpty()) Note("Make a few studies before looking for a pattern.")
            else {
                // Most frequently used primary colour
                val dominant = entries.map { it.text("primaryHex") }.groupingBy { it }.eachCount().entries.maxByOrNull { it.value }
                dominant?.let { (hex, count) -> Body("You have returned to $hex $count times. Try a different hue and compare what changes.") }
                if (s.due.isNotEmpty()) Body("A short review may be useful before your next experiment.")
            }
        }
        Note("Suggestions are observations about practice, not a judgement of you or a measurement of your vision.")
    }
}

@Composable
fun PilotPage(c: StudioContent, s: StudioStore) {
    // A local copy of the stored consent flag, so the page switches as soon as the user agrees or
    // withdraws.
    var consent by rememberSaveable { mutableStateOf(s.flag("pilot-consent")) }
    val ctx = LocalContext.current
    Page {
        Eyebrow("Classroom pilot")
        Title("A small learning check.")
        Body("Participation is optional. Records stay on this device until you explicitly export them. Use a random code rather than a name.")
        if (!consent) {
            Body("The pilot records answers to colour questions and a day-only date. Your educator can combine exported results. You can continue using Colour Studio without participating.")
            // The participant code is the first eight characters of a random UUID string, which is
            // its first group of eight hex digits.
            Action("I agree to take part") { s.set("pilot-consent", true); s.set("participant", UUID.randomUUID().toString().take(8)); consent = true }
        } else {
            Text("Participant ${s.text("participant")} \u00b7 Cohort ${s.text("cohort", "none")}")
            // Uses the first five review cards whether or not they are due, so every participant
            // sees the same set.
            val r = c.root.array("review").objects().take(5)
            // Reads the stored results object, replaces this card's entry with the correctness and
            // ISO day, and writes the object back, so answering again overwrites the earlier
            // answer.
            r.forEach { card -> Question(card.text("prompt"), card.array("options").strings(), card.optInt("answer"), card.text("explanation"), card.array("chips").objects().map { it.text("hex") }) { correct -> val result = s.state.objectValue("pilot-results"); result.put(card.text("id"), JSONObject().put("correct", correct).put("day", LocalDate.now().toString())); s.set("pilot-results", result) } }
            // Builds the payload from stored values, pretty-prints it with two-space indentation,
            // encodes it as UTF-8 and shares it as a JSON file.
            Action("Export my pilot record") { val payload = JSONObject().put("participant", s.text("participant")).put("cohort", s.text("cohort")).put("responses", s.state.objectValue("pilot-results")); Exports.share(ctx, "ColourStudio-pilot.json", "application/json", payload.toString(2).toByteArray(Charsets.UTF_8)) }
            // Withdrawing removes the results and the participant code and clears consent. The
            // cohort is left in place, since other pages also read it.
            TextButton({ s.state.remove("pilot-results"); s.state.remove("participant"); s.set("pilot-consent", false); consent = false; Toast.makeText(ctx, "Pilot record cleared", Toast.LENGTH_SHORT).show() }) { Text("Withdraw and clear my record") }
        }
    }
}
