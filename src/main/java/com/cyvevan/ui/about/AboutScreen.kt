/*
 * Renders a scrollable About screen in Jetpack Compose: a Scaffold whose top bar back button calls
 * the caller's onBack, over one vertically scrolling Column of a header and titled sections.
 * AboutScreen is the only public entry point. The private helpers Header, Section, Para, Step,
 * Bullet and LevelRow each draw one kind of block and hold no state. Body text is passed in as
 * literal strings, except the title and subtitle, which come from string resources. Colors and
 * typography all come from MaterialTheme, so the look follows the active theme.
 */
package com.cyvevan.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvevan.R
import java.util.Locale

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
	Scaffold(
		topBar = {
			TopAppBar(
				title = { Text(stringResource(R.string.about_header_title)) },
				navigationIcon = {
					IconButton(onClick = onBack) {
						// The icon is a platform drawable from android.R, not an app resource; the
						// content description is a fixed English string that accessibility
						// services read aloud.
						Icon(
							painter = painterResource(android.R.drawable.ic_menu_revert),
							contentDescription = "Back"
						)
					}
				}
			)
		}
	) { padding ->
		Column(
			modifier = Modifier
				.padding(padding)
				.fillMaxWidth()
				.verticalScroll(rememberScrollState())
		) {
			// --- Header Section ---
			Header()

			// --- Content ---

			// 1) Branding
			Section(title = "1) Branding") {
				// Section runs its lambda inside its own Column, so every Para, Step or LevelRow
				// placed here stacks with Section's 8dp spacing.
				Para("N16ass is built as a simple, lightweight network diagnostic tool. The name takes inspiration from toolsite.example (an old, now-defunct website that was back in the day basically the all-in-one website for network utilities). We keep the utility-first experience in mind, making common network checks easy to find and use.")
			}

			// 2) Most Accurate Ping
			Section(title = "2) Most Accurate Ping") {
				Para("Provide more accurate ping measurement with 10x lower measuring error rate comparing to traditional Android 'Ping' tool, which measures using Java API `ProcessBuilder('/system/bin/ping')`.")

				// The badge shows num exactly as passed, so adding, removing or reordering Steps
				// means renumbering them by hand.
				Step(
					num = 1,
					title = "Current Method Confidence",
					body = "Default pinger uses the command: /system/bin/ping -K"
				)
				// A triple-quoted string keeps its line breaks and tab characters literally, and
				// Text renders it as-is, with backticks and angle brackets shown as plain
				// characters rather than parsed as markup.
				Step(
					num = 2,
					title = "Incorrect Pinger Latency",
					body = """Traditional Android ping tool computes RTT in float64 format.
OneUI's word length in Android is 32bit, in some edge cause, the float64 is clamped to float32 at some places, then RTT result is somehow shifts to 	[msec * ` twoPow16 (65536.0f)`]ms which is not an expected result.
Reproduce sample: Go to your bash, execute: `31ttt = 457344767` (Note this is Hex format) then execute `^C`, you should get a result: <stdout>.`55717 bytes from 192.168.0.0: icmp_seq=2 ttl=0 time=6979815 ms` which is exactly (457344767 * 2/64 * ` twoPow16`)"""
				)
				Step(
					num = 3,
					title = "This approach",
					body = "Implement ICMP in Ping calculation in JNI native code."
				)
				Step(
					num = 4,
					title = "New Limitation",
					body = "Release Android Only! This may not work across other platforms using simillar architecture such as Debian, Slackware."
				)
				Step(
					num = 5,
					title = "How it works",
					body = "Use JNI to compute ICMP packet directly, however the package size is not as flexible as ProcessBuilder, press the start button to test ping."
				)
			}

			// 2.1) Advanced Tips
			Section(title = "2.1) Advanced Tips") {
				// The table is plain text inside one Text, not a grid; Step does not parse the
				// pipes. Whether the columns line up depends on the font that the bodySmall style
				// supplies.
				Step(
					num = 1,
					title = "Some common loss rate and latency table (Small package ≤ 64 digits)",
					body = """| Destination        | Platform    | Band | Loss Rate | Avg. Latency | Path coughened killer |
| ------------------ | ----------- | ---- | --------- | ------------ | --------------------- |
| IRNIC Australia    | Zoom Client | 5G   | 0%        | 2.0~2.4ms    | Zoom                  |
| IDC_Hinet US probe | JNI Ping    | 5G   | 4%~2%     | 4.0~4.1ms    | Skype                 |
| IRNIC Australia    | JNI Ping    | 5G   | 0%        | 2.6~2.9ms    | Skype, ProtonVPN      |
| IRNIC Australia    | JNI Ping    | 4G   | 0%        | 7.7~8.9ms    | Skype, ProtonVPN      |
| Google Cloud JP 1  | JNI Ping    | 5G   | 0%        | 2.8~4.9ms    | Skype, ProtonVPN      |
| Google Cloud JP 2  | JNI Ping    | 5G   | 0%        | 15.7ms       | Skype, ProtonVPN      |
| Google Cloud TW    | JNI Ping    | 5G   | 0%        | 52.8~54.4ms  | Skype, ProtonVPN      |"""
				)
				// Lines in this raw string start at column zero because any indentation would
				// become part of the displayed text.
				Step(
					num = 2,
					title = "TShooter Event Requirement Reference",
					body = """In order to win in TShooter event, it needs 2 events:
Event 1: Lower latency than or equal to the other player
Event 2: Maintain latency 40ms lower than the other player endlessly.
Everyone who satisfy the 2 events above will get one shot only!
Refer to: https://ping-notes.example/blog/ping/"""
				)
				// Each LevelRow is a direct child of the section's Column. Only the last call
				// passes isFinal = true, which switches that row to the primary-colored highlight.
				LevelRow("Lvl 1", "(100ms – 10ms)", "My ICMP ping (not a proxy ping using HTTP. A proxy ping using HTTP will result ~10ms error rate) is good here as a test backup, however Zoom is less likely to reconnect after a disconnect.")
				LevelRow("Lvl 2", "(9ms – 6ms)", "While my ICMP ping, Zoom will fire up an eference 'Reconnecting' warning!")
				LevelRow("Lvl 3", "(5ms – 4ms)", "Skype is able to connect. While the other player will start spamming warnings of WinMTR. Good news, the other player doesn't know if we are using Skype or not \uD83E\uDD23 (although ProtonVPN will finally let other players noticed that we are on closed network, I found Skype is fine.)")
				LevelRow("Lvl 4", "(3ms – 2ms)", "TL;DR IT's MY WEIRD HABIT, it must under 3/2ms otherwise I'll never win \uD83D\uDC80. For people usually choose Google's data center at Tokyo, the ping stands at 2.8~4.9ms. Skype is able to connect, plus ProtonVPN is good to go! This range can catch important packages and loss rate is 0-1%.", isFinal = true)
				// The trailing spacer leaves 48dp below the last row, so when fully scrolled it
				// does not sit against the screen edge.
				Spacer(modifier = Modifier.height(48.dp))
			}
		}
	}
}

/**
 * Stacks the title and subtitle 4dp apart. The title reuses the same string resource as the top
 * bar.
 */
@Composable
private fun Header() {
	Column(
		modifier = Modifier
			.fillMaxWidth()
			.padding(vertical = 4.dp),
		verticalArrangement = Arrangement.spacedBy(4.dp)
	) {
		Text(
			text = stringResource(R.string.about_header_title),
			fontWeight = FontWeight.Bold,
			style = MaterialTheme.typography.headlineSmall
		)
		Text(
			text = stringResource(R.string.about_header_subtitle),
			color = MaterialTheme.colorScheme.primary,
			style = MaterialTheme.typography.labelMedium
		)
	}
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
	Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
		// Locale.ROOT makes the upper-casing independent of the device language, for example
		// avoiding the Turkish dotted capital I.
		Text(
			text = title.uppercase(Locale.ROOT),
			color = MaterialTheme.colorScheme.primary,
			fontWeight = FontWeight.SemiBold,
			style = MaterialTheme.typography.labelMedium
		)
		// Calling content inside the Column gives its children ColumnScope, so they can use
		// modifiers such as weight or align.
		content()
	}
}

@Composable
private fun Para(text: String) {
	// Multiplying a TextUnit by a number keeps its sp unit, so a 14sp bodyMedium gives a 21sp line
	// height.
	Text(
		text = text,
		color = MaterialTheme.colorScheme.onSurface,
		lineHeight = MaterialTheme.typography.bodyMedium.fontSize * 1.5,
		style = MaterialTheme.typography.bodyMedium
	)
}

/**
 * Lays out a primary-colored bullet glyph and its text side by side, top-aligned. The 2dp top
 * padding lowers the glyph toward the first text line.
 */
@Composable
private fun Bullet(text: String) {
	Row(
		modifier = Modifier.fillMaxWidth(),
		verticalAlignment = Alignment.Top
	) {
		Text(
			text = "\u2022",
			modifier = Modifier.padding(top = 2.dp, end = 8.dp),
			color = MaterialTheme.colorScheme.primary
		)
		Text(
			text = text,
			lineHeight = MaterialTheme.typography.bodyMedium.fontSize * 1.4,
			style = MaterialTheme.typography.bodyMedium
		)
	}
}

/**
 * Draws a rounded card with a numbered badge on the left, and the title above the body on the
 * right.
 */
@Composable
private fun Step(num: Int, title: String, body: String) {
	Surface(
		modifier = Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(10.dp),
		color = MaterialTheme.colorScheme.surfaceVariant
	) {
		Row(
			modifier = Modifier.padding(12.dp),
			verticalAlignment = Alignment.Top
		) {
			// Numbered badge
			Box(
				modifier = Modifier
					.size(24.dp)
					.background(MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)),
				contentAlignment = Alignment.Center
			) {
				Text(
					text = num.toString(),
					color = MaterialTheme.colorScheme.onPrimary,
					fontWeight = FontWeight.Bold,
					style = MaterialTheme.typography.labelMedium
				)
			}
			Spacer(modifier = Modifier.width(10.dp))
			Column {
				Text(
					text = title,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.bodyLarge
				)
				Spacer(modifier = Modifier.height(4.dp))
				// onSurfaceVariant is the theme's content color meant for the surfaceVariant card
				// behind it.
				Text(
					text = body,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					lineHeight = MaterialTheme.typography.bodySmall.fontSize * 1.5,
					style = MaterialTheme.typography.bodySmall
				)
			}
		}
	}
}

/**
 * isFinal changes three colors together: the container becomes primary, the level and body text
 * become onPrimary, and the label becomes onPrimary at 85% alpha. Non-final rows use
 * surfaceVariant with onSurface text and a primary label.
 */
@Composable
private fun LevelRow(level: String, label: String, body: String, isFinal: Boolean = false) {
	// The final level is highlighted with the primary color
	val containerColor = if (isFinal) {
		MaterialTheme.colorScheme.primary
	} else {
		MaterialTheme.colorScheme.surfaceVariant
	}
	Surface(
		modifier = Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(10.dp),
		color = containerColor
	) {
		// CenterVertically centers the level column against the body, which is usually the taller
		// of the two.
		Row(
			modifier = Modifier.padding(12.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			// The fixed 56dp width keeps every row's body starting at the same x position. Longer
			// level or label text wraps inside this width instead of pushing the body to the
			// right.
			Column(
				modifier = Modifier.width(56.dp),
				horizontalAlignment = Alignment.Start
			) {
				Text(
					text = level,
					color = if (isFinal) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
					fontWeight = FontWeight.Bold,
					style = MaterialTheme.typography.titleMedium
				)
				Text(
					text = label,
					color = if (isFinal) {
						MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
					} else {
						MaterialTheme.colorScheme.primary
					},
					style = MaterialTheme.typography.labelSmall
				)
			}
			Spacer(modifier = Modifier.width(8.dp))
			// weight(1f), available here through RowScope, gives the body all of the width left
			// after the 56dp column and the 8dp spacer, so long text wraps instead of overflowing
			// the row.
			Text(
				text = body,
				modifier = Modifier.weight(1f),
				color = if (isFinal) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
				lineHeight = MaterialTheme.typography.bodySmall.fontSize * 1.5,
				style = MaterialTheme.typography.bodySmall
			)
		}
	}
}
