/*
 * Shows a short toast with the given text.
 */
package com.jalberix.wialon.presentation.support

import android.content.Context
import android.widget.Toast

fun showToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
