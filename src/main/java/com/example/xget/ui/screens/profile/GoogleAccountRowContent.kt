/*
 * Draws one horizontal row for the Google account entry: a logo, a title, a status label pushed to
 * the right edge, and a small forward arrow. The title and status wording switch together between
 * linked and unlinked, based on whether the current user has an email. The caller passes in its
 * ColumnScope, and the row is built inside it.
 */
package com.example.xget.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.xget.data.model.User

@Composable
internal fun GoogleAccountRowContent(
    columnScope: ColumnScope,
    userState: State<User?>
) {
    with(columnScope) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            GoogleLogo(modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(16.dp))
            
            // Reading the state's value during composition subscribes this row to it, so any
            // change to the user redraws both labels.
            val user = userState.value
            // A null user, a null email or an empty email all count as unlinked; any non-empty
            // email counts as linked.
            val isLinked = !user?.email.isNullOrEmpty()
            Text(
                text = if (isLinked) "谷歌账号" else "谷歌账号登陆",
                color = Color.Black,
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.titleMedium
            )
            
            // The weighted spacer takes all leftover width, which keeps the status label and the
            // arrow against the right padding.
            Spacer(Modifier.weight(1f))
            Text(
                text = if (isLinked) "已绑定" else "绑定账号",
                color = Color(0xFFFF9800),
                style = MaterialTheme.typography.bodyMedium
            )
            
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.LightGray
            )
        }
    }
}
