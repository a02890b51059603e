package com.galtaria.lideres

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * MainActivity — a casca do app.
 *
 * Ela faz tres coisas:
 *
 * 1) Carrega o sistema (R.string.url_sistema) no navegador interno.
 * 2) Entrega de volta para o site as fotos que ele pedir
 *    (da galeria ou tiradas com a camera).
 * 3) Puxa a tela para baixo para atualizar.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var telaErro: View

    // Guarda o "retorno" que o site nos deu quando abriu o seletor de fotos.
    // Quando o usuario escolher ou tirar a foto, e a este retorno que
    // entregamos a resposta.
    private var retornoDoSeletor: ValueCallback<Array<Uri>>? = null

    // Guarda onde a foto tirada pela camera foi salva.
    private var fotoTirada: Uri? = null

    // Marca que a pagina principal falhou, para o fim do carregamento nao esconder a tela de erro.
    private var paginaFalhou = false

    private val seletorDeArquivo =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
            val dados = resultado.data
            val uri = dados?.data
            val recorte = dados?.clipData

            val foto = fotoTirada
            val uris: Array<Uri>? = when {
                // Se o celular nao mandou nada de volta, e porque voltou da camera.
                resultado.resultCode == RESULT_OK && uri == null && recorte == null && foto != null -> arrayOf(foto)
                // Pode ser que o site permita escolher varias fotos de uma vez.
                recorte != null -> Array(recorte.itemCount) { i -> recorte.getItemAt(i).uri }
                uri != null -> arrayOf(uri)
                else -> null
            }

            // The site's callback is answered on every outcome, null for a cancel, so the page is
            // never left waiting on a file input.
            retornoDoSeletor?.onReceiveValue(uris)
            retornoDoSeletor = null
            // Cleared so a later gallery pick or cancel cannot deliver an older camera file.
            fotoTirada = null
        }

    // Pede licenca para usar a camera.
    private val pedirCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        telaErro = findViewById(R.id.tela_erro)
        val botaoTentarNovamente = findViewById<View>(R.id.botao_tentar_novamente)

        // --- Configurando o navegador interno ---
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                if (!paginaFalhou) {
                    telaErro.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                }
                paginaFalhou = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Se a pagina principal falhou, mostramos a tela de erro.
                if (request?.isForMainFrame == true) {
                    paginaFalhou = true
                    swipeRefresh.isRefreshing = false
                    telaErro.visibility = View.VISIBLE
                    webView.visibility = View.GONE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Site pediu para abrir o seletor de fotos -> abrimos nosso seletor.
            override fun onShowFileChooser(
                view: WebView?,
                retorno: ValueCallback<Array<Uri>>?,
                parametros: FileChooserParams?
            ): Boolean {
                // Se ja havia um seletor aberto, cancelamos o anterior.
                retornoDoSeletor?.onReceiveValue(null)
                retornoDoSeletor = retorno
                // Returning true means this activity, not the WebView, must now answer retorno.
                return abrirSeletor(parametros)
            }
        }

        // Pede, logo de cara, a licenca de camera se ainda nao foi dada.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer is ignored, and the chooser is built the same way either way.
            pedirCamera.launch(Manifest.permission.CAMERA)
        }

        // Puxar para baixo atualiza a pagina.
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // Botao "tentar novamente" da tela de erro.
        botaoTentarNovamente.setOnClickListener { carregarSistema() }

        // Loading comes last so the clients and listeners above already receive the first page's
        // events.
        carregarSistema()
    }

    /**
     * Abre o seletor de fotos do Android, oferecendo galeria E camera.
     * Se o site pediu, varias fotos podem ser escolhidas de uma vez.
     */
    private fun abrirSeletor(parametros: WebChromeClient.FileChooserParams?): Boolean {
        // This also sets fotoTirada as a side effect. If it returns null, only the gallery is
        // offered.
        val intencaoCamera = criarIntencaoDeCamera()

        // Opcao 1: escolher uma imagem da galeria do celular.
        val intencaoGaleria = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            val varias = parametros?.mode ==
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, varias)
        }

        // Juntamos as duas opcoes em uma unica janelinha de escolha.
        val escolha = Intent.createChooser(intencaoGaleria, "Foto do serviço").apply {
            if (intencaoCamera != null) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intencaoCamera))
            }
        }

        return try {
            seletorDeArquivo.launch(escolha)
            // If the chooser cannot start, the pending callback is answered with null and dropped
            // so the next request starts fresh.
            true
        } catch (e: Exception) {
            retornoDoSeletor?.onReceiveValue(null)
            retornoDoSeletor = null
            false
        }
    }

    /**
     * Prepara a camera: escolhe o arquivo onde a foto sera salva
     * e devolve a intent que manda o celular abrir a camera.
     */
    private fun criarIntencaoDeCamera(): Intent? {
        return try {
            val pasta = File(cacheDir, "fotos").apply { mkdirs() }
            // The name has one-second resolution, so two shots in the same second share a file.
            val carimbo = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val arquivo = File(pasta, "servico_$carimbo.jpg")
            // The authority and the "fotos" cache folder must match a FileProvider declared for
            // this package. Otherwise this throws and the camera option is left out.
            val uri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", arquivo
            )
            fotoTirada = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // Lets the camera app write the image into this app's file.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (e: Exception) {
            fotoTirada = null
            null
        }
    }

    private fun carregarSistema() {
        telaErro.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(getString(R.string.url_sistema))
    }

    // O botao "voltar" do celular volta dentro do navegador,
    // em vez de fechar o app direto.
    @Deprecated("Necessario para voltar dentro do site")
    override fun onBackPressed() {
        // Back walks the page history first and closes the activity only when none is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
