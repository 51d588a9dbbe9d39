package com.zenvato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState
import com.zenvato.app.R

/** Sign in, or create an account; one form switches between the two. */
@Composable
fun AuthScreen(state: AppState) {
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(18.dp)).background(C.green),
            contentAlignment = Alignment.Center,
        ) { Ico(R.drawable.ic_shield, C.onGreen, 30.dp) }
        Text(if (creating) "Create your account" else "Welcome back", style = T.display)
        Text(
            if (creating) "Free to start. Go Premium whenever you like." else "Sign in to connect.",
            color = C.muted, style = T.body,
        )
        // The fields go to the server as typed: it is the one that says what is missing.
        if (creating) InputField("Name", name, { name = it })
        InputField("Email", email, { email = it }, keyboard = KeyboardType.Email)
        InputField("Password", password, { password = it }, keyboard = KeyboardType.Password)
        state.authError?.let { Text(it, color = C.red, style = T.small) }
        PrimaryButton(
            if (creating) "Create account" else "Sign in",
            onClick = { if (creating) state.signUp(name, email, password) else state.signIn(email, password) },
            loading = state.authBusy,
        )
        // Switching forms drops the other form's error.
        Text(
            if (creating) "Already have an account? Sign in" else "New here? Create an account",
            color = C.greenLight, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { creating = !creating; state.authError = null }
                .padding(12.dp),
        )
    }
}

/** A one-line text field in the app's colours; a password keyboard hides what is typed. */
@Composable
internal fun InputField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
    leadingIcon: Int? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        leadingIcon = leadingIcon?.let { { Ico(it, C.muted, 20.dp) } },
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = CardShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = C.green,
            unfocusedBorderColor = C.border,
            focusedLabelColor = C.greenLight,
            unfocusedLabelColor = C.muted,
            focusedContainerColor = C.surface,
            unfocusedContainerColor = C.surface,
            cursorColor = C.green,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}
