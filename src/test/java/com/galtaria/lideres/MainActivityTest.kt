/*
 * Robolectric tests that drive MainActivity through its WebView's shadowed clients. They cover
 * loading the configured address, switching between the error screen and the page, retry and
 * pull-to-refresh reloads, the gallery-plus-camera file chooser, the camera permission request and
 * back navigation. abrir builds a fresh activity before each test. The helpers falhar and
 * pedirArquivo fake WebView callbacks, and results fed back to the activity end up in respostas
 * for the assertions.
 */
package com.galtaria.lideres

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * abrir replaces this activity. The view getters below look views up on every access, so they
     * follow the newest activity even when a test calls abrir again.
     */
    private lateinit var atividade: MainActivity
    private val webView get() = atividade.findViewById<WebView>(R.id.webview)
    private val swipe get() = atividade.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
    private val url get() = atividade.getString(R.string.url_sistema)
    /**
     * Collects, in arrival order, every answer the page's file callback received through
     * pedirArquivo's default destination. A null entry means the request was answered with
     * nothing.
     */
    private val respostas = mutableListOf<Array<Uri>?>()

    // O FileProvider guarda as pastas num mapa estatico, e cada teste tem um cacheDir novo.
    @Before
    fun abrir() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // setup() takes the activity through create, start and resume, so the first load and the
        // permission request have already happened when a test starts.
        atividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The error screen and the WebView must always be in opposite states, so both visibilities are
     * checked.
     */
    private fun confereErro(mostrando: Boolean) {
        assertEquals(mostrando, atividade.findViewById<View>(R.id.tela_erro).visibility == View.VISIBLE)
        assertEquals(!mostrando, webView.visibility == View.VISIBLE)
    }

    /**
     * Calls the activity's own WebViewClient with a host-lookup error. principal decides whether
     * the failure counts as the main frame or a subresource.
     */
    private fun falhar(principal: Boolean) = shadowOf(webView).webViewClient.onReceivedError(webView,
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.EMPTY
            override fun isForMainFrame() = principal
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
        object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sem rede"
        })

    // O site pede arquivos; devolve o seletor que se abriu.
    private fun pedirArquivo(modo: Int = FileChooserParams.MODE_OPEN, destino: MutableList<Array<Uri>?> = respostas): Intent {
        // Only image types are accepted and capture is off. The activity's answer therefore
        // depends only on the mode.
        val parametros = object : FileChooserParams() {
            override fun getMode() = modo
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // The callback appends whatever array the activity delivers. Returning true means the
        // activity has taken the request, and the chooser it started for a result is returned.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { destino.add(it) }, parametros))
        return shadowOf(atividade).nextStartedActivityForResult.intent
    }

    /**
     * The gallery request sits inside the chooser as its EXTRA_INTENT.
     */
    private fun Intent.galeria() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun abreOSistemaComJavaScript() {
        val lancador = atividade.packageManager.getLaunchIntentForPackage(atividade.packageName)!!
        assertEquals(MainActivity::class.java.name, lancador.component!!.className)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        confereErro(false)
    }

    @Test
    fun paginaCarregadaMostraOSite() {
        // The first onPageFinished after a main-frame failure keeps the error screen up. The next
        // one stops the spinner and shows the site.
        falhar(true)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        confereErro(true)
        swipe.isRefreshing = true
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertFalse(swipe.isRefreshing)
        confereErro(false)
    }

    @Test
    fun soFalhaDaPaginaPrincipalMostraTelaDeErro() {
        // A subresource failure leaves the page visible. Only a main-frame failure stops
        // refreshing and shows the error screen.
        falhar(false)
        confereErro(false)
        swipe.isRefreshing = true
        falhar(true)
        assertFalse(swipe.isRefreshing)
        confereErro(true)
    }

    @Test
    fun tentarNovamenteRecarregaOSistema() {
        falhar(true)
        // Another address is loaded first, so the assertion proves that the retry button loads the
        // system URL instead of repeating the last load.
        webView.loadUrl("http://localhost/outra")
        atividade.findViewById<View>(R.id.botao_tentar_novamente).performClick()
        confereErro(false)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun puxarParaBaixoRecarrega() {
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The listener is read by reflection from the private field. Firing it must call reload
        // exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun galeriaEntregaUmaOuVariasFotos() {
        val (a, b) = listOf(Uri.parse("content://galeria/1"), Uri.parse("content://galeria/2"))
        var seletor = pedirArquivo()
        assertEquals(Intent.ACTION_CHOOSER, seletor.action)
        assertEquals(Intent.ACTION_GET_CONTENT, seletor.galeria().action)
        assertEquals("image/*", seletor.galeria().type)
        assertFalse(seletor.galeria().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A single pick comes back in the result's data.
        shadowOf(atividade).receiveResult(seletor, RESULT_OK, Intent().setData(a))

        seletor = pedirArquivo(FileChooserParams.MODE_OPEN_MULTIPLE)
        assertTrue(seletor.galeria().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // A multiple pick comes back as ClipData with one item per photo. Each request still
        // yields a single array, so respostas ends with two entries.
        val varias = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) }
        shadowOf(atividade).receiveResult(seletor, RESULT_OK, Intent().apply { clipData = varias })
        assertEquals(listOf(listOf(a), listOf(a, b)), respostas.map { it!!.toList() })
    }

    @Test
    fun cameraEntregaAFotoTirada() {
        val seletor = pedirArquivo()
        // The camera is the chooser's only initial intent. Its output is a FileProvider content
        // URI under fotos, prepared before the chooser opens.
        val camera = seletor.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(foto.toString().startsWith("content://com.galtaria.lideres.fileprovider/fotos/"))
        // A camera result carries no data intent, so the activity answers with the URI it
        // prepared.
        shadowOf(atividade).receiveResult(seletor, RESULT_OK, null)
        assertArrayEquals(arrayOf(foto), respostas.single())
    }

    @Test
    fun cancelarOuPedirDeNovoRespondeNulo() {
        val primeiras = mutableListOf<Array<Uri>?>()
        pedirArquivo(destino = primeiras)
        // Opening a second chooser before the first is answered resolves the first request with
        // null.
        val seletor = pedirArquivo()
        assertEquals(listOf(null), primeiras)
        // Cancelado depois de preparar a camera: nada, nem a foto que a camera gravaria.
        shadowOf(atividade).receiveResult(seletor, RESULT_CANCELED, null)
        assertEquals(listOf(null), respostas)
    }

    @Test
    fun pedeACameraSoQuandoFalta() {
        // The first setup asks for the camera permission because it is not granted. After granting
        // it, the activity rebuilt by abrir must not ask again.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA),
            shadowOf(atividade).lastRequestedPermission.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        abrir()
        assertNull(shadowOf(atividade).lastRequestedPermission)
    }

    @Test
    @Suppress("DEPRECATION")
    fun voltarAndaNoHistoricoEDepoisFecha() {
        // With two history entries, the first back press steps the WebView back and keeps the
        // activity open. The second back press finishes the activity.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("http://localhost/outra")
        atividade.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(atividade.isFinishing)
        atividade.onBackPressed()
        assertTrue(atividade.isFinishing)
    }
}
