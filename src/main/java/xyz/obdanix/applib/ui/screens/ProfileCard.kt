/*
 * Draws a user's profile row: a round avatar loaded by Coil, a name and QQ column, an admin badge
 * for admins, and an edit button. The button only sets the caller-owned editNick flag to true, so
 * the caller decides what editing shows and must reset the flag itself.
 */
package xyz.obdanix.applib.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import xyz.obdanix.applib.model.User

@Composable
internal fun ProfileCard(
    context: Context,
    user: User,
    editNick: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(user.avatarUrl.ifEmpty { null })
                .crossfade(true).error(android.R.drawable.ic_menu_myplaces)
                .placeholder(android.R.drawable.ic_menu_myplaces).build(),
            contentDescription = "QQ头像",
            modifier = Modifier.size(64.dp).clip(CircleShape).background(Color.White),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.width(16.dp))

        // The weight of 1f gives this column all leftover width, which pushes the edit button to
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = user.nickname.ifEmpty { "QQ ${user.qq}" },
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 18.sp
            )
            Text(
                text = "QQ: ${user.qq}",
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
            // Non-admins get no badge and no reserved space, so their column is shorter.
            if (user.isAdmin) {
                Surface(
                    color = Color(0xFFFFA000),
                    shape = RoundedCornerShape(4.dp),
                    modifier = Modifier.padding(top = 4.dp)
                ) {
                    Text(
                        "管理员",
                        color = Color.White,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        fontSize = 10.sp
                    )
                }
            }
        }

        // Only flips the flag; if it is already true, the click changes nothing.
        IconButton(onClick = { editNick.value = true }) {
            Icon(Icons.Default.Edit, "编辑昵称", tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}
