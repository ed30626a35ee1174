/*
 * Runs one timed fixation on a red field with a white cross, then swaps to a white field where an
 * afterimage may appear. Three saveable values drive the screen: the countdown, whether it is
 * running, and whether the neutral field shows. Setting running to true relaunches the countdown
 * effect, and every path out of it ends with the neutral field.
 */
package com.lanlalor.colourstudio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Timed fixation exercise: stare at the cross on a coloured field, then look at a neutral field.
@Composable fun AfterimageLab() {
  // Saved across configuration changes, so a restarted effect resumes from the remaining count;
  // only the start button resets it to 30.
  var time by rememberSaveable { mutableIntStateOf(30) }
  var running by rememberSaveable { mutableStateOf(false) }
  var neutral by rememberSaveable { mutableStateOf(false) }
  Note("Stop if this feels uncomfortable. You can skip this activity and read the explanation.")
  Box(Modifier.fillMaxWidth().height(260.dp).background(if (neutral) Color.White else Color(0xFFE8323C)),contentAlignment = Alignment.Center){Text("+",color=if(neutral)Color.Black else Color.White,fontSize=32.sp)}
  // Counts down once per second while running, then switches to the neutral field.
  LaunchedEffect(running){if(running){while(time>0){delay(1000);time--};neutral=true;running=false}}
  // Start resets time and neutral before setting running, so the relaunched effect counts from 30;
  // Stop clears running, which cancels the pending delay.
  if(running){Body("Keep your gaze near the cross: $time seconds.");Action("Stop now"){running=false;neutral=true}} else Action(if(neutral)"Try once more" else "Begin 30 seconds"){neutral=false;time=30;running=true}
  // Same state change as Stop, so it reaches the neutral field and explanation even before
  // starting.
  TextButton(onClick={running=false;neutral=true}){Text("Skip")}
  // Shown only when neutral is true.
  if(neutral){Body("A neutral field may briefly look cyan-green. Adapted responses shift the opponent balance. If you do not see a shift, that is a valid observation too."); Note("Rest your eyes before another colour judgement.")}
}
