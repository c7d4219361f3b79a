/*
 * Builds two operator dialogs in code: one edits the runtime settings and the other shows recent
 * log sections. The settings dialog fills its fields from the current settings. On Save it builds
 * a new settings object from the fields, normalizes it and hands it to the caller's save callback,
 * closing only when that callback returns true. The log dialog reads the logs once on open and
 * again on each Refresh press. Both dialogs replace the positive button's handler after showing,
 * so pressing it never closes the dialog by itself.
 */
package ru.valbelio.edge.platform.operator

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import ru.valbelio.edge.R
import ru.valbelio.edge.platform.logging.SafeRecentLogReader
import ru.valbelio.edge.runtime.AndroidRuntimeSettings
import ru.valbelio.edge.runtime.AndroidRuntimeSettingsValidator

object OperatorDialogs {
    /**
     * The order of this list is the spinner order, and a stored level must match one of these
     * strings exactly to be preselected.
     */
    private val LOG_LEVELS = listOf("TRACE", "DEBUG", "INFO", "WARN", "ERROR")

    fun showSettings(context: Context, current: AndroidRuntimeSettings, onSave: (AndroidRuntimeSettings) -> Boolean) {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(8), context.dp(20), context.dp(8))
        }
        content.addView(context.label(R.string.settings_terminal_name))
        val terminalName = context.editText(current.terminalName, InputType.TYPE_CLASS_TEXT)
        content.addView(terminalName)
        content.addView(context.label(R.string.settings_log_level))
        val logLevel = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, LOG_LEVELS)
            // A level not in the list gives indexOf -1, which is raised to 0. A stored "VERBOSE"
            // therefore shows TRACE selected, and it is saved as TRACE unless the operator changes
            // it.
            setSelection(LOG_LEVELS.indexOf(current.logLevel).coerceAtLeast(0))
        }
        content.addView(logLevel)
        content.addView(context.label(R.string.settings_license_server_url))
        val licenseServerUrl = context.editText(current.licenseServerUrl, InputType.TYPE_TEXT_VARIATION_URI)
        content.addView(licenseServerUrl)
        content.addView(context.label(R.string.settings_cloud_sync_url))
        val cloudSyncUrl = context.editText(current.cloudSyncUrl, InputType.TYPE_TEXT_VARIATION_URI).apply {
            hint = context.getString(R.string.settings_cloud_sync_optional)
        }
        content.addView(cloudSyncUrl)
        content.addView(context.label(R.string.settings_printing))
        val printWorkerEnabled = CheckBox(context).apply {
            setText(R.string.settings_print_worker_enabled)
            isChecked = current.printWorkerEnabled
        }
        content.addView(printWorkerEnabled)
        content.addView(TextView(context).apply {
            setText(R.string.settings_restart_note)
            setPadding(0, context.dp(16), 0, 0)
        })
        val scroll = ScrollView(context).apply { addView(content) }
        // The positive button gets a null listener here; its real handler is installed once the
        // dialog is shown.
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.settings_title)
            .setView(scroll)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null)
            .create()
        // getButton returns the button only after the dialog is shown, so the Save handler is set
        // from the show listener. Setting it directly on the button keeps the dialog open when the
        // input is rejected.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Any exception thrown while building or normalizing the candidate becomes null
                // instead of escaping the click handler.
                val candidate = runCatching {
                    AndroidRuntimeSettingsValidator.normalize(
                        AndroidRuntimeSettings(
                            licenseServerUrl = licenseServerUrl.text.toString(),
                            cloudSyncUrl = cloudSyncUrl.text.toString(),
                            logLevel = logLevel.selectedItem.toString(),
                            terminalName = terminalName.text.toString(),
                            printWorkerEnabled = printWorkerEnabled.isChecked,
                        ),
                    )
                }.getOrNull()
                if (candidate == null) {
                    Toast.makeText(context, R.string.settings_invalid, Toast.LENGTH_LONG).show()
                } else if (onSave(candidate)) {
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    fun showLogs(context: Context, dataRoot: File) {
        val logView = TextView(context).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(8))
        }
        // Each call reads a fresh snapshot through a new reader and replaces the whole text.
        // Sections are separated by a blank line, and each starts with its source name followed by
        // its lines or the empty-log string.
        fun refresh() {
            val sections = SafeRecentLogReader(dataRoot).read()
            logView.text = sections.joinToString("\n\n") { section ->
                buildString {
                    appendLine(section.source)
                    if (section.lines.isEmpty()) {
                        append(context.getString(R.string.logs_empty))
                    } else {
                        append(section.lines.joinToString("\n"))
                    }
                }
            }
        }
        // Runs before the dialog is built, so the first view already has content.
        refresh()
        val scroll = ScrollView(context).apply { addView(logView) }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.logs_title)
            .setView(scroll)
            .setNegativeButton(R.string.action_close, null)
            .setPositiveButton(R.string.action_refresh, null)
            .create()
        dialog.setOnShowListener {
            // Refresh rereads the logs in place and leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { refresh() }
        }
        dialog.show()
    }

    private fun Context.label(textResource: Int): TextView =
        TextView(this).apply {
            setText(textResource)
            setPadding(0, dp(12), 0, dp(4))
        }

    private fun Context.editText(value: String, inputType: Int): EditText =
        EditText(this).apply {
            setText(value)
            // The class bits are ORed in because a caller may pass only a variation such as
            // TYPE_TEXT_VARIATION_URI, which has no class of its own. Passing TYPE_CLASS_TEXT
            // again changes nothing.
            this.inputType = InputType.TYPE_CLASS_TEXT or inputType
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            isSingleLine = true
        }

    /**
     * Converts density-independent pixels to pixels and drops the fraction: at density 1.5, 20
     * gives 30 and 8 gives 12; at 2.625, 8 gives 21.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
