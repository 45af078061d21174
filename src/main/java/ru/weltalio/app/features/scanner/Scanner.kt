/*
 * Shows a full-screen camera dialog that reads QR or linear barcodes with ML Kit and passes each
 * accepted value to the onCode callback. Without camera permission it shows a request button
 * instead. Once permission is granted, the AndroidView factory asynchronously gets the camera
 * provider and binds a preview plus an analysis use case. The analyzer's result listener writes
 * lastCode and cooldown, which also drive the hint texts. A DisposableEffect sets a disposed flag
 * and runs the release actions the bind step registered, so leaving composition unbinds the
 * camera, closes the detector and stops the analysis thread.
 */
package ru.weltalio.app.features.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Size
import android.view.HapticFeedbackConstants
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.Locale
import java.util.concurrent.Executors
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.store.CodeMode
import ru.weltalio.app.features.camera.enableTapToFocus
import ru.weltalio.app.ui.theme.Theme

/** Собственный код: префикс 00B/00T/00L или B/S, за которым только цифры (хотя бы одна). */
private fun isOwnCode(raw: String): Boolean {
    // Trimming and uppercasing with Locale.ROOT make " b123 " test as "B123": dropping the prefix
    // leaves "123", so the result is true; a bare "B" leaves an empty rest and gives false.
    val s = raw.trim().uppercase(Locale.ROOT)
    // The checks run in order, and a "00B…" value never reaches the single-letter "B" branch
    // because it starts with '0'; "0012" starts with "00" but with no B, T or L after it, so it
    // falls to false.
    return when {
        s.startsWith("00B") -> s.drop(3).let { it.isNotEmpty() && it.all { c -> c.isDigit() } }
        s.startsWith("00T") || s.startsWith("00L") ->
            s.drop(3).let { it.isNotEmpty() && it.all { c -> c.isDigit() } }
        s.startsWith("B") -> s.drop(1).let { it.isNotEmpty() && it.all { c -> c.isDigit() } }
        s.startsWith("S") -> s.drop(1).let { it.isNotEmpty() && it.all { c -> c.isDigit() } }
        else -> false
    }
}

/**
 * Сканер кодов: камера + ML Kit (CameraX ImageAnalysis).
 *
 * • Распознаётся формат из Settings → codeMode (QR или штрихкод)
 * • После успешного чтения — вибрация, колбэк через 150 мс
 * • Рамка прицела: QR — квадрат, штрихкод — широкая полоска
 */
@Composable
fun ScannerSheet(
    container: AppContainer,
    onDismiss: () -> Unit,
    onManualInput: (() -> Unit)? = null,
    /** Искать только штрихкоды, независимо от codeMode. */
    barcodeOnly: Boolean = false,
    /** Непрерывное сканирование: каждый новый код → onCode,
     *  повтор того же кода игнорируется. */
    continuous: Boolean = false,
    /** Подпись внизу кадра, показывается после первого прочитанного кода. */
    message: String? = null,
    onCode: (String) -> Unit,
) {
    // The context is used for the permission check and for the main-thread executor of the
    // provider listener.
    val context = LocalContext.current
    // The camera is bound to this lifecycle owner, so the use cases follow its lifecycle as well
    // as being unbound on dispose.
    val lifecycle = LocalLifecycleOwner.current
    // The palette supplies the accent colours for the permission button and the aiming frame.
    val p = Theme.palette
    // barcodeOnly: только штрихкод, codeMode не учитывается
    val mode = if (barcodeOnly) CodeMode.BARCODE else container.tenantStore.codeMode.value
    // rememberUpdatedState: анализатор вызывает актуальный onCode,
    // а не копию из первой композиции.
    val currentOnCode by rememberUpdatedState(onCode)

    // The permission is checked once, when the value is first remembered; afterwards only the
    // launcher result at 125 changes it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips hasPermission to true, and recomposition then enters the camera branch.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    // Камера появляется после bind; нужна для tap-to-focus и фонарика.
    var camera by remember { mutableStateOf<Camera?>(null) }
    // lastCode is written in the ML Kit success listener. It drives the duplicate check in
    // continuous mode, the hint text and whether message is shown.
    var lastCode by remember { mutableStateOf<String?>(null) }
    // In single-shot mode cooldown goes true on the first accepted code and is never reset here,
    // so only that first code reaches onCode.
    var cooldown by remember { mutableStateOf(false) }
    // torchOn is only a local mirror of what was last sent to enableTorch; it is not read back
    // from the camera.
    var torchOn by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the dialog content fill the whole screen width instead
    // of the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The black background covers the gap before the preview starts and fills the permission
        // screen.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // While permission is missing, the camera branch is not composed, so nothing is bound
            // and no executor is created.
            if (!hasPermission) {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This heading sits above the button that requests camera access.
                    Text(
                        "Нужен доступ к камере",
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Tapping the button opens the system permission request; the result arrives
                    // through permLauncher.
                    Button(
                        onClick = { permLauncher.launch(Manifest.permission.CAMERA) },
                        colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = p.onAccent),
                        content = { Text("Разрешить") },
                    )
                }
            } else {
                // Анализ кадров не на main-потоке (ML Kit)
                val executor = remember { Executors.newSingleThreadExecutor() }
                // Actions that unbind the camera use cases and close the detector.
                val releases = remember { mutableListOf<() -> Unit>() }
                // Set on dispose, so a provider that arrives after the dialog closed binds nothing.
                val disposed = remember { java.util.concurrent.atomic.AtomicBoolean(false) }
                // Unbinds the camera, closes the detector and stops the analysis thread when this
                // branch leaves composition, for example when the dialog is closed.
                DisposableEffect(Unit) {
                    // All of these run on the main thread, as does the provider listener, so a
                    // bind and its dispose cannot interleave.
                    onDispose {
                        // The flag is set before the releases run, so a provider listener still
                        // queued to run afterwards returns without binding.
                        disposed.set(true)
                        // At most one release is registered per bind; it unbinds this preview and
                        // analysis and closes the detector.
                        releases.forEach { it() }
                        releases.clear()
                        // shutdown lets a task already queued finish but accepts no new frames.
                        executor.shutdown()
                    }
                }

                // The factory runs once per view creation, so the detector formats are chosen from
                // mode at that point.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val previewView = PreviewView(ctx)
                        // Tap-to-focus: камера берётся из состояния, оно заполнится после bind.
                        enableTapToFocus(previewView, { camera })
                        val providerFuture = ProcessCameraProvider.getInstance(ctx)
                        providerFuture.addListener({
                            // Without this guard, a provider that arrives after the dialog closed
                            // would bind the camera to a lifecycle that nothing unbinds.
                            if (disposed.get()) return@addListener
                            // get() returns at once here, because the listener fires only after
                            // the future has completed.
                            val provider = providerFuture.get()
                            // The preview draws into the PreviewView created above.
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }
                            // Набор форматов — по codeMode.
                            val formats = if (mode == CodeMode.QR) {
                                BarcodeScannerOptions.Builder()
                                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_PDF417)
                                    .build()
                            } else {
                                BarcodeScannerOptions.Builder()
                                    .setBarcodeFormats(
                                        Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39,
                                        Barcode.FORMAT_EAN_8, Barcode.FORMAT_EAN_13, Barcode.FORMAT_UPC_E,
                                    )
                                    .build()
                            }
                            // This client is closed by the registered release action.
                            val scanner = BarcodeScanning.getClient(formats)
                            // Анализ-поток: целевое разрешение 1920x1080, соотношение 16:9
                            // с автоподбором, если камера его не даёт.
                            val analysis = ImageAnalysis.Builder()
                                .setResolutionSelector(
                                    ResolutionSelector.Builder()
                                        .setAspectRatioStrategy(
                                            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                                        )
                                        .setResolutionStrategy(
                                            ResolutionStrategy(
                                                Size(1920, 1080),
                                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                            )
                                        )
                                        .build()
                                )
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                            // Frames are analysed on the single-thread executor. With
                            // KEEP_ONLY_LATEST and the proxy closed only after ML Kit completes,
                            // frames that arrive during a detection are dropped except the newest.
                            analysis.setAnalyzer(executor) { imageProxy ->
                                val media = imageProxy.image
                                // A frame without an image is still closed, because CameraX
                                // delivers no further frames while a proxy stays open.
                                if (media == null) { imageProxy.close(); return@setAnalyzer }
                                // The rotation is passed along so that the detector sees the frame
                                // upright.
                                val image = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
                                scanner.process(image)
                                    .addOnSuccessListener { barcodes ->
                                        // Несколько кодов в кадре: собственный
                                        // (00B…/00T…/00L…/B…/S…) — приоритетный, иначе первый.
                                        val values = barcodes.mapNotNull { it.rawValue }
                                        // Example: raw values ["4601234567890", "00B42"] pick
                                        // "00B42"; ["abc", "xyz"] pick "abc"; an empty list gives
                                        // null, and nothing happens.
                                        val value = values.firstOrNull(::isOwnCode) ?: values.firstOrNull()
                                        // The comparison is only with the previous code: reads A,
                                        // A, B, A deliver A, B, A to onCode.
                                        if (value != null && continuous && value != lastCode) {
                                            // непрерывное сканирование: каждый новый код — сразу в onCode;
                                            // повтор того же кода игнорируется
                                            lastCode = value
                                            // Continuous reads get a light CONTEXT_CLICK, so
                                            // repeated scans feel different from the single-shot
                                            // confirmation.
                                            previewView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                                            // Posting runs the latest onCode on the view's UI
                                            // thread, outside the ML Kit listener.
                                            previewView.post { currentOnCode(value) }
                                        } else if (value != null && !continuous && !cooldown) {
                                            // cooldown is set before the delayed callback, so
                                            // frames detected during the 150 ms cannot schedule a
                                            // second onCode.
                                            cooldown = true
                                            lastCode = value
                                            // CONFIRM exists only from API 30 (R); older devices
                                            // get CONTEXT_CLICK.
                                            previewView.performHapticFeedback(
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                                    HapticFeedbackConstants.CONFIRM
                                                else HapticFeedbackConstants.CONTEXT_CLICK,
                                            )
                                            // The callback runs 150 ms after the haptic and uses
                                            // currentOnCode, so it calls the onCode of the latest
                                            // composition.
                                            previewView.postDelayed({ currentOnCode(value) }, 150)
                                        }
                                    }
                                    .addOnCompleteListener { imageProxy.close() }
                            }
                            // The provider is shared across the process, so use cases bound
                            // earlier are cleared before this bind.
                            provider.unbindAll()
                            // Камера нужна для tap-to-focus и фонарика.
                            camera = provider.bindToLifecycle(
                                lifecycle, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis,
                            )
                            // The release captures this provider, preview, analysis and detector;
                            // DisposableEffect runs it and then clears the list.
                            releases += {
                                provider.unbind(preview, analysis)
                                scanner.close()
                            }
                        }, ContextCompat.getMainExecutor(ctx))
                        previewView
                    },
                )

                // Рамка прицела: QR — квадрат, штрихкод — широкая «полоска».
                Box(
                    Modifier.fillMaxSize().padding(36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The frame is only drawn and nothing is cropped; detection covers the whole
                    // analysed image. Example: a 360dp-wide screen minus 72dp padding leaves
                    // 288dp, giving a 201.6dp square for QR or a 244.8 × 81.6dp strip for
                    // barcodes.
                    Box(
                        modifier = (if (mode == CodeMode.QR)
                            Modifier.fillMaxWidth(0.7f).aspectRatio(1f)
                        else
                            Modifier.fillMaxWidth(0.85f).aspectRatio(3f))
                            .border(3.dp, p.accent, RoundedCornerShape(16.dp)),
                    )
                }

                // Сообщение после прочитанного кода: тёмный чип над подсказкой.
                if (message != null && lastCode != null) {
                    // The bottom padding places this chip above the hint: 168dp when the
                    // manual-input row is present, 100dp otherwise.
                    Text(
                        message,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = if (onManualInput != null) 168.dp else 100.dp)
                            .padding(horizontal = 24.dp)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color.White, fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Подпись-подсказка поверх кадра
                val hint = lastCode ?: if (mode == CodeMode.QR) "Наведите QR-код в рамку"
                else "Наведите штрих-код в рамку"
                // Once a code has been read, the hint shows that code instead of the instruction;
                // its 116dp or 48dp bottom padding clears the button row at 40dp.
                Text(
                    hint,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = if (onManualInput != null) 116.dp else 48.dp)
                        .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White, fontSize = 14.sp,
                )
            }

            // «Ввести вручную» и фонарик; фонарик виден, если у камеры есть вспышка.
            val cam = camera
            // torchCam stays null until bind sets camera and also when the camera has no flash, so
            // the torch button appears only after binding.
            val torchCam = cam.takeIf { it?.cameraInfo?.hasFlashUnit() == true }
            // This row is outside the permission check, so the manual-input button is shown even
            // without camera access.
            if (onManualInput != null || torchCam != null) {
                // Ряд кнопок внизу кадра
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This button is shown only when a manual-input callback was passed.
                    if (onManualInput != null) {
                        // Tapping anywhere in the padded chip calls onManualInput directly.
                        androidx.compose.foundation.layout.Row(
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                                .clickable(onClick = onManualInput)
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon has a null content description because the text beside it
                            // already names the action.
                            Icon(Icons.Default.Keyboard, null, Modifier.size(18.dp), Color.White)
                            Text(
                                "Ввести вручную",
                                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Each tap flips torchOn and sends the new value to the camera, so the button
                    // colour follows the last request.
                    if (torchCam != null) {
                        // Фонарик: включён — светлая кнопка с тёмной иконкой.
                        Box(
                            Modifier
                                .size(46.dp)
                                .clip(CircleShape)
                                .background(
                                    if (torchOn) Color.White.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.2f),
                                    CircleShape,
                                )
                                .clickable { torchOn = !torchOn; torchCam.cameraControl.enableTorch(torchOn) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon, its description and its tint all follow torchOn: dark on
                            // the light background when the torch is on, white otherwise.
                            Icon(
                                if (torchOn) Icons.Default.FlashlightOn else Icons.Default.FlashlightOff,
                                if (torchOn) "Выключить фонарик" else "Включить фонарик",
                                Modifier.size(22.dp),
                                if (torchOn) Color.Black else Color.White,
                            )
                        }
                    }
                }
            }

            // Закрыть — бейдж вне рамки
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .background(Color.White.copy(alpha = 0.2f), CircleShape),
                content = { Icon(Icons.Default.Close, "Закрыть", tint = Color.White) },
            )
        }
    }
}
