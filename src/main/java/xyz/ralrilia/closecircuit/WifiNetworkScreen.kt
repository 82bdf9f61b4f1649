/*
 * Centres two lines of text in a full-screen column, one with the network name and one with the
 * passphrase; it shows the strings exactly as given and keeps no state.
 */
package xyz.ralrilia.closecircuit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The network that the cameras join: its name and passphrase. */
@Composable
fun WifiNetworkScreen(networkName: String, passphrase: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Network name: $networkName")
        Text("Passphrase: $passphrase")
    }
}
