/*
 * Releases the camera when the owning Compose effect is disposed. It marks the shared disposed
 * flag, clears the analyzer, unbinds the provider and shuts down the executor, and it skips any
 * ref whose element is still null.
 */
package com.lanlalor.colourstudio

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

internal class CameraSurfaceDisposable(
    private val disposed: Ref.BooleanRef,
    private val analysis: Ref.ObjectRef<ImageAnalysis?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val executor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        analysis.element?.clearAnalyzer()
        provider.element?.unbindAll()
        executor.shutdown()
    }
}
