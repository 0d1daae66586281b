package app.settings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

val SuccessColor = Color(0xFF22C55E)
val ErrorColor = Color(0xFFEF4444)
val AccentColor = Color(0xFF3B82F6)
val BackgroundColor = Color(0xFF0F172A)
val TopBarColor = Color(0xFF1E293B)

enum class AppLanguage(val displayName: String) {
    Automatic("Automático"),
    Portuguese("Português"),
    English("Inglês"),
    Spanish("Espanhol"),
}

@Composable
fun AppAlertDialog(
    title: String,
    message: String?,
    content: @Composable () -> Unit,
    confirmText: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(text = title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (message != null) Text(text = message)
                content()
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        containerColor = BackgroundColor,
        titleContentColor = Color.White,
        textContentColor = Color.White,
    )
}

@Composable
fun ConnectionOptionsDialog(
    options: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = BackgroundColor) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(text = "Conexão", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                options.forEach { option ->
                    Text(
                        text = option,
                        color = Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 12.dp),
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancelar") }
                }
            }
        }
    }
}

/** Progress while [running], then the [result] in Mbps, which onResult hands on, or the [error] with a retry. */
@Composable
fun SpeedTestDialog(
    running: Boolean,
    progress: Float,
    result: Double?,
    error: String?,
    onResult: (Double) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppAlertDialog(
        title = "Teste de velocidade",
        message = if (running) "Testando..." else error,
        content = {
            if (running) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            } else if (result != null) {
                Text(text = "%.1f Mbps".format(result), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                SpeedIndicator(speed = result)
            }
        },
        confirmText = if (error != null) "Tentar novamente" else "OK",
        confirmEnabled = !running,
        onConfirm = { if (result != null) onResult(result) else onRetry() },
        dismissText = "Fechar",
        onDismiss = onDismiss,
        onDismissRequest = onDismiss,
    )
}
