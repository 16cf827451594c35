/*
 * Loads the captions of an SRT or WebVTT file, identifies their language with ML Kit, translates
 * every caption into a chosen target language and can write the result back out as a file.
 * onCreate reads the path and type extras, starts fetching the downloaded translate models and
 * runs getSrtCaptions, which parses the file, fills both caption lists with the original texts and
 * identifies the language from the opening captions. changeLanguage either starts
 * getCaptionsTranslated or first asks to download the target model. getCaptionsTranslated starts
 * one ML Kit task per caption, and translationMultiProcess writes each result at its caption's
 * index and shows the list once every task has finished. captionArrayList and
 * captiontranslatedArrayList stay index-aligned, which the adapter and both file writers rely on.
 * Google ads, with Facebook as fallback, load unless the stored "status" flag is true.
 */
package com.telvazo.translatevttsrtsubtitle

import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.LruCache
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.facebook.ads.Ad
import com.facebook.ads.AdSize
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.telvazo.translatevttsrtsubtitle.adapter.LanguageAdapter
import com.telvazo.translatevttsrtsubtitle.adapter.TranslateAdapter
import com.telvazo.translatevttsrtsubtitle.app.SubscribePerf
import com.telvazo.translatevttsrtsubtitle.models.Caption
import com.telvazo.translatevttsrtsubtitle.utils.Libsrt
import com.telvazo.translatevttsrtsubtitle.utils.Libvtt

import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale

import org.mozilla.universalchardet.UniversalDetector

/**
 * Keeps the whole translation session in public fields, which the helper thread classes read and
 * write directly through the screen reference they are given.
 */
class TranslateScreen : AppCompatActivity() {

    //--------------------------------------------- Main Object-------------------------------------
    lateinit var status: ImageView
    lateinit var flag: ImageView
    lateinit var progress: ProgressBar
    lateinit var spinnerlayout: RelativeLayout
    lateinit var original: TextView
    /**
     * Header counters: original shows how many captions were parsed, and translated shows how many
     * translations have succeeded so far.
     */
    lateinit var translated: TextView
    lateinit var languagename: TextView
    lateinit var captionslist: RecyclerView
    lateinit var back: ImageView
    lateinit var save: ImageView
    /**
     * Shown while captions are parsed or translated; the caption list takes its place once the
     * work is done.
     */
    lateinit var loading: ProgressBar

    //------------------------------------------- List Variables ------------------------------------
    var captionArrayList = ArrayList<Caption>()

    // Translated Captions.....................................
    var captiontranslatedArrayList = ArrayList<String>()

    // The running translation's tasks, in caption order, and how many of them have succeeded
    var translationTasks = ArrayList<Task<String>>()
    /**
     * Set back to 0 at the start of each translation and raised only by successful tasks, so it
     * can end below the caption count.
     */
    var translatedCount = 0

    /**
     * Indexed directly by the position given to changeLanguage and downloadLanguage, so it holds
     * 59 entries and any position outside 0..58 throws.
     */
    var languageFlags = intArrayOf(
        R.drawable.afrikaans,
        R.drawable.albanian,
        R.drawable.arabic,
        R.drawable.belarusian,
        R.drawable.bulgarian,
        R.drawable.bangla,
        R.drawable.catalan,
        R.drawable.chinese,
        R.drawable.croatian,
        R.drawable.czech,
        R.drawable.danish,
        R.drawable.dutch,
        R.drawable.english,
        R.drawable.esperanto,
        R.drawable.estonian,
        R.drawable.finnish,
        R.drawable.french,
        R.drawable.galician,
        R.drawable.georgian,
        R.drawable.german,
        R.drawable.greek,
        R.drawable.gujarati,
        R.drawable.haitian,
        R.drawable.hebrew,
        R.drawable.hindi,
        R.drawable.hungarian,
        R.drawable.icelandic,
        R.drawable.indonesian,
        R.drawable.irish,
        R.drawable.italian,
        R.drawable.japanese,
        R.drawable.kannada,
        R.drawable.korean,
        R.drawable.lithuanian,
        R.drawable.latvian,
        R.drawable.macedonian,
        R.drawable.marathi,
        R.drawable.maly,
        R.drawable.maltese,
        R.drawable.norwegian,
        R.drawable.persain,
        R.drawable.polish,
        R.drawable.portuguese,
        R.drawable.romanian,
        R.drawable.russian,
        R.drawable.slovak,
        R.drawable.slovenian,
        R.drawable.spanish,
        R.drawable.swedish,
        R.drawable.swahili,
        R.drawable.tagalog,
        R.drawable.tamil,
        R.drawable.telugu,
        R.drawable.thai,
        R.drawable.turkish,
        R.drawable.ukrainian,
        R.drawable.urdu,
        R.drawable.vietnamese,
        R.drawable.welsh
    )
    /**
     * Language codes of the translate models already on the device, sorted. It stays empty until
     * the first getDownloadedModels call succeeds.
     */
    var downloadedLanguages: ArrayList<String>? = ArrayList()

    //------------------------------------------- Util Variables ------------------------------------
    var source: String? = null // identifying Source Language on FIle Creating
    /**
     * Target language code, set when a translation starts or when a target-model download
     * completes; txtMultiTranslation needs it to be non-null.
     */
    var target: String? = null
    /**
     * A new adapter replaces this each time a caption list is shown, and it is set to null while a
     * translation restarts.
     */
    var translateAdapter: TranslateAdapter? = null
    /**
     * Built anew on every spinner tap. changeLanguage dismisses it, so changeLanguage can only run
     * after a first tap has created it, or the lateinit access throws.
     */
    lateinit var languageDialog: Dialog

    //------------------------------------------- Files Details -------------------------------------
    var path: String? = null
    /**
     * Both values come from the launching intent. A type of "vtt" selects the WebVTT parser and
     * writer, and any other value, null included, selects the SRT ones.
     */
    var type: String? = null

    //----------------------------------------- Google Ads Intials ----------------------------------

    lateinit var mAdView: AdView
    /**
     * Only assigned when ads are on; it holds the Facebook banner if the Google banner fails to
     * load.
     */
    lateinit var banner_container: LinearLayout
    /**
     * True turns every ad off. onCreate reads it from SubscribePerf's "status" flag, and the back
     * paths, onDestroy and the ad setup all branch on it.
     */
    var adsstatus: Boolean = false

    //------------------------------------- Facebook Ads Intials ------------------------------------
    var mInterstitialAd: InterstitialAd? = null
    var adView: com.facebook.ads.AdView? = null
    /**
     * Facebook banner and interstitial. Both stay null when ads are off, which matches onDestroy
     * releasing them only on the ads-on path.
     */
    var interstitialAd: com.facebook.ads.InterstitialAd? = null


    //-----------------------------------DestoryOptions-------------------------------------------
    override fun onDestroy() {
        // The Facebook objects are only created when ads were set up, so they are only destroyed
        // on that same path.
        if (!adsstatus) {
            if (adView != null) {
                adView!!.destroy()
            }
            if (interstitialAd != null) {
                interstitialAd!!.destroy()
            }
        }
        // Closes the cached translators through entryRemoved
        translators.evictAll()
        super.onDestroy()
    }

    /**
     * Shows whichever interstitial is ready and leaves the screen after it, so the back action
     * ends in finish. The Google ad is tried first and the Facebook ad second; with neither
     * present, it finishes at once.
     */
    fun displayInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd!!.show(this@TranslateScreen)
            // The callback is attached right after show(). On dismissal it preloads the next ad
            // and then closes the screen.
            mInterstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    var adRequest = AdRequest.Builder().build()
                    InterstitialAd.load(
                        this@TranslateScreen,
                        resources.getString(R.string.intrestial),
                        adRequest,
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(ad: InterstitialAd) {
                                mInterstitialAd = ad
                            }

                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                mInterstitialAd = null
                            }
                        })

                    finish()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                }

                override fun onAdShowedFullScreenContent() {
                    // An interstitial is shown only once, so the reference is dropped as soon as
                    // it appears, and a later call falls through to the Facebook ad or to finish.
                    mInterstitialAd = null
                }
            })
        } else if (interstitialAd != null) {
            // An unloaded or invalidated Facebook ad finishes at once. A shown ad finishes later,
            // through onInterstitialDismissed in the listener set in onCreate.
            if (!interstitialAd!!.isAdLoaded) {
                finish()
            } else if (!interstitialAd!!.isAdInvalidated) {
                interstitialAd!!.show()
            } else {
                finish()
            }
        } else {
            finish()
        }

    }

    //------------------------------------------- OnCreate Intilization------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screentranslate)
        SubscribePerf.init(this@TranslateScreen)
        // When "status" is true, the whole ad setup below is skipped and the ad fields stay unset
        // or null. The !! throws if readbool returns null.
        adsstatus = SubscribePerf.readbool("status", false)!!
        if (!adsstatus) {
            MobileAds.initialize(this@TranslateScreen) { }
            AudienceNetworkAds.initialize(this);

            banner_container = findViewById(R.id.banner_container)
            mAdView = findViewById(R.id.adView)
            val adRequest1 = AdRequest.Builder().build()
            mAdView.loadAd(adRequest1)
            // The Google banner is tried first. A Facebook banner is added to banner_container
            // only when that load fails.
            mAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Hides the failed Google view and makes the container visible so the Facebook
                    // banner can take its place.
                    banner_container.visibility = View.VISIBLE
                    mAdView.visibility = View.GONE

                    adView = com.facebook.ads.AdView(
                        this@TranslateScreen,
                        this@TranslateScreen.getString(R.string.facebook_banner),
                        AdSize.BANNER_HEIGHT_50
                    )
                    banner_container.addView(adView)
                    adView!!.loadAd()
                }

                override fun onAdOpened() {

                }

                override fun onAdClicked() {

                }

                override fun onAdClosed() {

                }
            }
        }

        // Both interstitials are preloaded here so that displayInterstitial has one ready when the
        // user leaves.
        if (!adsstatus) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this@TranslateScreen,
                resources.getString(R.string.intrestial),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        mInterstitialAd = ad
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        mInterstitialAd = null
                    }
                })


            interstitialAd =
                com.facebook.ads.InterstitialAd(this, resources.getString(R.string.facebook_intrestial))
            val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad) {
                }

                // Dismissing the Facebook interstitial completes the back action that showed it by
                // ending the screen.
                override fun onInterstitialDismissed(ad: Ad) {
                    finish()
                }

                override fun onError(ad: Ad?, adError: com.facebook.ads.AdError?) {
                }

                override fun onAdLoaded(ad: Ad) {

                }

                override fun onAdClicked(ad: Ad) {

                }

                override fun onLoggingImpression(ad: Ad) {
                }
            }
            interstitialAd!!.loadAd(
                interstitialAd!!.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build()
            )
        }
        //---------------------------- To get Source File Path --------------------------------------
        path = intent.getStringExtra("path")
        type = intent.getStringExtra("type")
        //---------------------------- remoteManager Intilize for Downloading Language --------------
        remotemodelManager = RemoteModelManager.getInstance()
        // Starts the asynchronous fetch of downloaded models early, so downloadedLanguages is
        // usually filled before the language dialog or the language checks read it.
        attachDownloadLanguageModel()

        //---------------------------- To intilize Xml -----------------------------------------------
        flag = findViewById(R.id.flag)
        languagename = findViewById(R.id.languagename)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)

        original = findViewById(R.id.original)
        translated = findViewById(R.id.translated)
        captionslist = findViewById(R.id.captionslist)
        loading = findViewById(R.id.loading)
        // The spinner shows from the start. It stays until the captions are displayed, or until
        // the file turns out to have none.
        loading.visibility = View.VISIBLE
        spinnerlayout = findViewById(R.id.spinnerlayout)
        // Each tap builds a fresh dialog and adapter. The adapter receives whatever
        // downloadedLanguages holds at that moment, so a refresh that finishes later is not
        // reflected until the next tap.
        spinnerlayout.setOnClickListener {
            languageDialog = Dialog(this@TranslateScreen)
            languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            languageDialog.setContentView(R.layout.languagedialog)
            languageDialog.setCanceledOnTouchOutside(false)
            languageDialog.setCancelable(true)
            val close = languageDialog.findViewById<ImageView>(R.id.close)
            close.setOnClickListener { languageDialog.dismiss() }
            val languageslist = languageDialog.findViewById<RecyclerView>(R.id.languageslist)
            languageslist.layoutManager = LinearLayoutManager(
                this@TranslateScreen,
                LinearLayoutManager.VERTICAL,
                false
            )
            languageslist.adapter =
                LanguageAdapter(presentLanguage, languageFlags, downloadedLanguages!!, this@TranslateScreen)
            languageDialog.show()
        }
        back = findViewById(R.id.back)
        // With ads on, leaving goes through an interstitial, and the interstitial finishes the
        // screen itself.
        back.setOnClickListener {
            if (adsstatus) {
                finish()
            } else {
                displayInterstitial()
            }
        }
        save = findViewById(R.id.save)
        // Both branches first create the "Subtitle Translator" folder under external storage; they
        // differ only in which writer task runs.
        save.setOnClickListener {
            if (type == "vtt") {
                val paths = File(
                    (Environment.getExternalStorageDirectory()
                        .toString() + "/Subtitle Translator")
                ).absolutePath
                val dir_MyFolder = File(paths)
                if (!dir_MyFolder.exists()) {
                    dir_MyFolder.mkdirs()
                }
                convertVtt(paths).execute()
            } else {
                val paths = File(
                    (Environment.getExternalStorageDirectory()
                        .toString() + "/Subtitle Translator")
                ).absolutePath
                val dir_MyFolder = File(paths)
                if (!dir_MyFolder.exists()) {
                    dir_MyFolder.mkdirs()
                }
                // convertSrt keeps the source file's name and puts the current language name in
                // parentheses in front of it.
                convertSrt(paths).execute()
            }
        }

        // Starts parsing the file. Everything later in the flow depends on the two caption lists
        // it fills.
        getSrtCaptions().execute()
    }

    //--------------------------------- All Downloaded Model Language Attachment--------------------
    var remotemodelManager: RemoteModelManager? = null

    /**
     * Rebuilds downloadedLanguages from the models on the device. Any failure is swallowed and
     * leaves the previous list as it was.
     */
    fun attachDownloadLanguageModel() {
        try {
            remotemodelManager!!.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { remoteModels ->
                    try {
                        // The field gets a new list instead of having the old one cleared, so a
                        // list handed out earlier is not changed by this refresh.
                        downloadedLanguages = ArrayList(remoteModels.size)
                        for (remotemodel in remoteModels) {
                            downloadedLanguages!!.add(remotemodel.language)
                        }
                        // Sorts by language code, for example "de", "en", "fr".
                        Collections.sort(downloadedLanguages)
                    } catch (e: Exception) {
                    }
                }
        } catch (e: Exception) {
        }
    }

    //--------------------------------- Get All Present Language to Change -------------------------
    val presentLanguage: List<LanguageEquality>
        get() {
            // Rebuilt on every read, with one entry per ML Kit translate language in the order
            // getAllLanguages returns them; the list is not sorted.
            val languages: MutableList<LanguageEquality> = ArrayList()
            for (tag in TranslateLanguage.getAllLanguages()) {
                val code = TranslateLanguage.fromLanguageTag(tag)
                languages.add(LanguageEquality(code!!))
            }
            return languages
        }

    //-------------------------Change Language Action ---------------------------------------------
    fun changeLanguage(code: String, position: Int, name: String) {
        // With the target model already present, it updates the flag and name and retranslates
        // every caption. Otherwise it asks to download the model, and downloadLanguage starts the
        // translation once the download finishes.
        if (checkDownloadLanguage(code, position, name)) { // check if is in Downloaded Model
            // "und" is ML Kit's code for an undetermined language. Translation is refused then,
            // because a translator needs a known source language.
            if (source == "und") {
                Toast.makeText(
                    this@TranslateScreen,
                    "Source Language not Identified",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                flag.setImageResource(languageFlags[position])
                languagename.text = name
                languageDialog.dismiss()
                target = code
                getCaptionsTranslated().execute()
            }
        } else { // if not then show Dialog asking to Download the Model
            languageDialog.dismiss()
            showLanguageDownloadDialog(code, position, name)
        }
    }

    /**
     * Returns true when code appears in downloadedLanguages; an empty list gives false.
     */
    fun checkDownloadLanguage(code: String, position: Int, name: String): Boolean {
        for (index in downloadedLanguages!!.indices) {
            if (downloadedLanguages!![index] == code) {
                return true
            }
        }
        return false
    }

    /**
     * Performs the same linear search as checkDownloadLanguage; the language-check threads call it
     * from their own thread.
     */
    fun checkDownloadLanguage2(code: String): Boolean {
        for (index in downloadedLanguages!!.indices) {
            if (downloadedLanguages!![index] == code) {
                return true
            }
        }
        return false
    }

    //----------------------- Ask to Download the Target Language Model ----------------------------
    fun showLanguageDownloadDialog(code: String?, position: Int, name: String) {


        // Asks before downloading the target model. Download starts the download and swaps the
        // flag and name for a spinner until downloadLanguage's listener restores them; cancel,
        // close and back only dismiss the dialog. It has to be called on the main thread.
        val downloadDialog = Dialog(this)
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        downloadDialog.setContentView(R.layout.download)
        downloadDialog.setCanceledOnTouchOutside(false)
        downloadDialog.setCancelable(true)
        val delCancel = downloadDialog.findViewById<Button>(R.id.del_cancel)
        val downloaded = downloadDialog.findViewById<LottieAnimationView>(R.id.downloaded)
        downloaded.playAnimation()
        downloaded.loop(true)
        downloaded.speed = 2f
        val download = downloadDialog.findViewById<Button>(R.id.download)
        val close = downloadDialog.findViewById<ImageView>(R.id.close)
        close.setOnClickListener { downloadDialog.dismiss() }
        delCancel.setOnClickListener { downloadDialog.dismiss() }
        download.setOnClickListener {
            sourceModelLanguage(code, position, name)
            downloadDialog.dismiss()
            progress.visibility = View.VISIBLE
            status.visibility = View.GONE
            languagename.visibility = View.GONE
            flag.visibility = View.GONE
        }
        downloadDialog.show()
    }


    /**
     * Wrapped in runOnUiThread because this is called from the background language-check threads,
     * and a dialog must be created on the main thread. A screen closed since then has no window to
     * show it in.
     */
    fun showLanguageDownloadDialog2(code: String?, name: String){
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread

            val downloadDialog = Dialog(this)
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            downloadDialog.setContentView(R.layout.download)
            downloadDialog.setCanceledOnTouchOutside(false)
            downloadDialog.setCancelable(true)
            val dialogname = downloadDialog.findViewById<TextView>(R.id.title)
            // The name comes from the caller in the language's own spelling, for example
            // "français" for "fr".
            dialogname.text = "Download $name Language Model"
            val delCancel = downloadDialog.findViewById<Button>(R.id.del_cancel)
            val downloaded = downloadDialog.findViewById<LottieAnimationView>(R.id.downloaded)
            downloaded.playAnimation()
            downloaded.loop(true)
            downloaded.speed = 2f
            val download = downloadDialog.findViewById<Button>(R.id.download)
            val close = downloadDialog.findViewById<ImageView>(R.id.close)
            close.setOnClickListener { downloadDialog.dismiss() }
            delCancel.setOnClickListener { downloadDialog.dismiss() }
            download.setOnClickListener {
                sourceModelLanguage2(code)
                downloadDialog.dismiss()
                progress.visibility = View.VISIBLE
                status.visibility = View.GONE
                languagename.visibility = View.GONE
                flag.visibility = View.GONE
            }
            downloadDialog.show()
        }

    }

    fun sourceModelLanguage(code: String?, position: Int, name: String) {
        downloadLanguage(code, position, name)


    }

    fun sourceModelLanguage2(code: String?) {
        downloadLanguage2(code)


    }

    //-------------------------------------- Downloading a Model from internet ----------------------
    fun downloadLanguage(languageCode: String?, position: Int, name: String) {
        // Builds a download request with no conditions set, so any network may be used.
        val languagemodel = TranslateRemoteModel.Builder(languageCode!!).build()
        var conditions = DownloadConditions.Builder().build()
        remotemodelManager!!.download(languagemodel, conditions)
            .addOnCompleteListener {
                try {
                    target = languageCode
                    progress.visibility = View.GONE
                    status.visibility = View.VISIBLE
                    languagename.visibility = View.VISIBLE
                    flag.visibility = View.VISIBLE
                    flag.setImageResource(languageFlags[position])
                    languagename.text = name
                    attachDownloadLanguageModel() //attached once more as language had Automatically downloaded
                    getCaptionsTranslated().execute()
                } catch (e: Exception) {
                }
            }
    }

    /**
     * Downloads the source-language model. On completion it refreshes downloadedLanguages and puts
     * back the flag and the language name that the spinner replaced.
     */
    fun downloadLanguage2(languageCode: String?) {
        val languagemodel = TranslateRemoteModel.Builder(languageCode!!).build()
        var conditions = DownloadConditions.Builder().build()
        // As in downloadLanguage, this listener runs whether the download succeeded or failed.
        remotemodelManager!!.download(languagemodel, conditions)
            .addOnCompleteListener {
                try {
                    progress.visibility = View.GONE
                    status.visibility = View.VISIBLE
                    languagename.visibility = View.VISIBLE
                    flag.visibility = View.VISIBLE
                    attachDownloadLanguageModel()
                } catch (e: Exception) {
                }
            }
    }

    /**
     * Returns a task that yields one caption's translation: it ensures the model for the current
     * source and target pair is on the device, then translates. A failed model step gives a failed
     * task carrying that exception.
     */
    fun txtMultiTranslation(txts: String): Task<String> {
        // source and target are read at call time. fromLanguageTag returns null for a code ML Kit
        // cannot translate, and the !! below then throws.
        val sourceLang = TranslateLanguage.fromLanguageTag(source!!)
        val targetLang = TranslateLanguage.fromLanguageTag(target!!)
        val options =
            TranslatorOptions.Builder().setSourceLanguage(sourceLang!!)
                .setTargetLanguage(targetLang!!).build()
        // translators[options] creates a client on a cache miss; otherwise it returns the cached
        // client for these options.
        return translators[options].downloadModelIfNeeded().continueWithTask { task ->
            if (task.isSuccessful) {
                if (txts.isNotEmpty()) {
                    translators[options].translate(txts)
                } else {
                    Toast.makeText(
                        this@TranslateScreen,
                        "please enter text first",
                        Toast.LENGTH_SHORT
                    ).show()
                    null
                }
            } else {
                val e: Exception =
                    if (task.exception == null) {
                        Log.e("TranslateScreen", task.exception.toString())
                        Exception(application.getString(R.string.error))
                    } else {
                        task.exception!!
                    }
                Tasks.forException(e)
            }
        }
    }


    /**
     * An LRU cache of at most three translator clients, keyed by options. For example, after
     * en→fr, en→de and en→es, adding en→it evicts en→fr and closes it through entryRemoved.
     */
    private val translators: LruCache<TranslatorOptions, Translator> =
        object :
            LruCache<TranslatorOptions, Translator>(
                NUMBER_TRANSLATORS
            ) {
            override fun create(options: TranslatorOptions): Translator {
                return Translation.getClient(options)
            }

            override fun entryRemoved(
                evicted: Boolean,
                key: TranslatorOptions,
                oldValue: Translator,
                newValue: Translator?
            ) {
                // Runs for evictions and for evictAll in onDestroy, so each client is closed once
                // it leaves the cache.
                oldValue.close()
            }
        }

    companion object {
        private const val NUMBER_TRANSLATORS = 3
        var count1 = 0
        var count2 = 0

        /**
         * Carries either a result text or an exception, with the other one null.
         */
        class ResultError {
            val result: String?
            val error: Exception?

            constructor(result: String?, error: Exception?) {
                this.result = result
                this.error = error
            }
        }


        /**
         * Wraps a language code. Equality and hash use the code alone, while ordering and toString
         * use the display name in the device locale; for example, "de" prints as "de - German" in
         * an English locale.
         */
        class LanguageEquality : Comparable<LanguageEquality> {
            var code: String

            constructor(code: String) {
                this.code = code
            }

            override fun toString(): String {
                return "$code - $displayName"
            }

            /**
             * Computed on every read, so it follows the device locale as it is at that moment.
             */
            val displayName: String
                get() = Locale(code).displayName

            override fun hashCode(): Int {
                return code.hashCode()
            }

            override fun equals(o: Any?): Boolean {
                if (o === this) {
                    return true
                }
                if (o !is LanguageEquality) {
                    return false
                }
                return o.code == code
            }

            /**
             * Orders by display name, not by code. In an English locale, "de" (German) sorts after
             * "en" (English) because G comes after E.
             */
            override fun compareTo(other: LanguageEquality): Int {
                return displayName.compareTo(other.displayName)
            }
        }
    }

    //-------------------------------- Capture the Source Language from the File -------------------
    inner class getSrtCaptions : AsyncTask<Void?, Void?, String?>() {
        /**
         * Runs off the main thread. It parses the file and fills captiontranslatedArrayList with
         * the same texts, index for index, so both lists match before any translation; UI writes
         * go through runOnUiThread.
         */
        override fun doInBackground(vararg p0: Void?): String {
            if (type == "vtt") {
                // UTF-8 is kept as the charset when detection throws an IOException.
                var detectCharset: String? = StandardCharsets.UTF_8.toString()
                try {
                    detectCharset = UniversalDetector.detectCharset(File(path))
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
                // The vtt path replaces captionArrayList with the parser's list, while the srt
                // path adds to the existing list.
                captionArrayList =
                    Libvtt().getCaption(FileInputStream(path), detectCharset, 10L)
                for (caption in captionArrayList) {
                    try {
                        captiontranslatedArrayList.add(caption.text)
                    } catch (e: Exception) {
                    }
                }
                this@TranslateScreen.runOnUiThread {
                    original.text = "Original Caption = " + captionArrayList.size
                }
                val identifierlang = LanguageIdentification.getClient()
                var captiontext = ""
                // Only the first four captions are used: count reaches 5 on the fifth caption and
                // the loop breaks. Their texts are joined with no separator in between.
                try {
                    var count = 0
                    for (caption in captionArrayList) {
                        ++count
                        if (count < 5) {
                            captiontext = captiontext + caption.text
                        } else {
                            break
                        }
                    }
                } catch (e: Exception) {
                }
                try {
                    // The listeners run later on the main thread, so source stays null until
                    // identification reports back.
                    identifierlang.identifyLanguage(captiontext)
                        .addOnSuccessListener { lang ->
                            source = "" + lang
                            if (source != "und") {
                                // A locale's name in its own language, for example "fr" gives
                                // "français". This is the name the download dialog shows.
                                val locale = Locale(source)
                                val languageName = locale.getDisplayLanguage(locale)
                                // The check thread waits three seconds, which gives
                                // attachDownloadLanguageModel time to fill downloadedLanguages
                                // before it is searched.
                                VttLanguageCheckThread(this@TranslateScreen, languageName).start()
                            }
                        }
                        // A failed identification leaves the source unidentified, as "und" does
                        .addOnFailureListener { source = "und" }
                } catch (e: Exception) {
                }
            } else {
                // A null result from Libsrt throws at caps!!.
                val caps = Libsrt.getCaption(path, true)
                for (i in caps!!.indices) {
                    try {
                        // Copies each parsed entry into a Caption with the same id, text and
                        // times. An entry whose copy throws is left out of both lists, so they
                        // stay aligned.
                        captionArrayList.add(
                            Caption(caps[i].ids, caps[i].text, caps[i].stime, caps[i].etime)
                        )
                        captiontranslatedArrayList.add(caps[i].text)
                    } catch (e: Exception) {
                    }
                }
                this@TranslateScreen.runOnUiThread {
                    original.text =
                        "Original Caption = " + captionArrayList.size
                }
                val identifierlang = LanguageIdentification.getClient()
                var captiontext = ""
                try {
                    var count = 0
                    for (caption in caps) {
                        ++count
                        if (count < 5) {
                            captiontext = captiontext + caption.text
                        } else {
                            break
                        }
                    }
                } catch (e: Exception) {
                }
                try {
                    identifierlang.identifyLanguage(captiontext)
                        .addOnSuccessListener { lang ->
                            source = "" + lang
                            if (source != "und") {
                                val locale = Locale(source)
                                val languageName = locale.getDisplayLanguage(locale)
                                SrtLanguageCheckThread(this@TranslateScreen, languageName).start()
                            }
                        }.addOnFailureListener {
                            source = "und"
                        }
                } catch (e: Exception) {
                }
            }
            return ""
        }

        /**
         * Runs on the main thread after parsing. If there are captions, the delayed display thread
         * binds the list; otherwise the spinner goes away and the list stays hidden.
         */
        override fun onPostExecute(result: String?) {
            if (captionArrayList.size != 0) {
                CaptionsDisplayThread(this@TranslateScreen).start()
            } else {
                runOnUiThread {
                    loading.visibility = View.GONE
                    captionslist.visibility = View.INVISIBLE
                }
            }
        }

    }

    //------------------ Collect the Results of the parallel Translation ---------------------------
    // The tasks finish in any order, so each result goes to its own caption's index. A failed
    // caption keeps its own text, and the list shows once every task has finished. A task of an
    // earlier translation is no longer in translationTasks and is left out.
    val translationMultiProcess =
        OnCompleteListener<String> { task: Task<String> ->
            val index = translationTasks.indexOf(task)
            if (index < 0) return@OnCompleteListener
            if (task.isSuccessful) {
                // This slot already holds the caption's original text, so only successes overwrite
                // it. For example, with 10 captions and 2 failures, translatedCount ends at 8 and
                // those two lines stay in the source language.
                captiontranslatedArrayList[index] = task.result!!
                translatedCount++
            }
            this@TranslateScreen.runOnUiThread {
                // Until every task reports complete, a completion only updates the count text; the
                // list is rebuilt once all tasks are complete.
                if (translationTasks.all { it.isComplete }) {
                    loading.visibility = View.GONE
                    captionslist.visibility = View.VISIBLE
                    captionslist.setHasFixedSize(true)
                    captionslist.layoutManager = LinearLayoutManager(this@TranslateScreen)
                    translateAdapter =
                        TranslateAdapter(
                            captionArrayList,
                            captiontranslatedArrayList,
                            this@TranslateScreen
                        )
                    captionslist.adapter = translateAdapter
                }
                translated.text =
                    "Translated Caption = " + translatedCount
            }
            if (task.isSuccessful) {
                ResultError(task.result, null)
            } else {
                ResultError(null, task.exception)
            }
        }

    //------------------------Intent Back Pressed To Return in Previous Actvity --------------------
    override fun onBackPressed() {
        // Same exit path as the back icon.
        if (adsstatus) {
            finish()
        } else {
            displayInterstitial()
        }
    }
    //--------------------------------- Translate the Captions -----------------------------------

    inner class getCaptionsTranslated : AsyncTask<Void?, Void?, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            runOnUiThread {
                loading.visibility = View.VISIBLE
            }
        }

        /**
         * All the work is posted to the main thread, so task creation and the list writes share a
         * thread with translationMultiProcess and do not race with it.
         */
        override fun doInBackground(vararg p0: Void?): String {
            this@TranslateScreen.runOnUiThread {
                // Must be cleared before any task is started. Each caption's own text stands at
                // its index until translationMultiProcess puts its translation there.
                captiontranslatedArrayList.clear()
                translationTasks.clear()
                translatedCount = 0
                translateAdapter = null
                captionslist.visibility = View.GONE
                // Each task is added to translationTasks right after it is created, at the same
                // index as its caption's text. A listener that fires later finds its slot through
                // that index.
                for (caption in captionArrayList) {
                    var lineText = caption.text
                    val task: Task<String> = txtMultiTranslation(lineText)
                    captiontranslatedArrayList.add(lineText)
                    translationTasks.add(task)
                    task.addOnCompleteListener(translationMultiProcess)
                }
            }

            return ""
        }

        override fun onPostExecute(result: String?) {
            // Only handles the empty case here. When there are captions, translationMultiProcess
            // hides the spinner once all tasks finish.
            if (captionArrayList.size == 0) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    captionslist.visibility = View.INVISIBLE
                }
            }
        }

    }


    //--------------------------------- Write Translated Captions to a File -----------------------

    inner class convertVtt(var paths: String) : AsyncTask<Void?, Void?, String?>() {
        /**
         * Writes a WebVTT file: a header line, then for each caption its "start --> end" line and
         * the text at the same index in captiontranslatedArrayList, each block followed by a blank
         * line.
         */
        override fun doInBackground(vararg p0: Void?): String {
            // Named by the current Unix time in whole seconds, so saves made within the same
            // second share one name.
            val filename = (System.currentTimeMillis() / 1000).toString()
            try {
                val file = File("$paths/$filename.vtt")
                val fw = FileWriter(file)
                fw.append("WEBVTT - Made with ExampleStudio" + "\n\n")
                for (k in captionArrayList.indices) {
                    fw.append(
                        captionArrayList[k].stime + " --> " + captionArrayList[k].etime + "\n"
                                + captiontranslatedArrayList[k] + "\n\n"
                    )
                }
                fw.flush()
                fw.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Starts a thread that shows a confirmation toast three seconds later.
            VttPreExecuteThread(this@TranslateScreen).start()
        }
    }

    /**
     * Writes SRT blocks, each made of the caption id, a "start --> end" line, the translated text
     * and a blank line.
     */
    inner class convertSrt(var paths: String) : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg p0: Void?): String {
            val file = File(path)
            val filename2 = file.name // if .srt extension also exist in file name
            try {
                // Prefixes the source file's name with the language name last shown, for example
                // "(French)movie.srt".
                val fw = FileWriter(paths + "/" + "(" + languagename.text + ")" + filename2)

                // Both lists are read at the same index, so they must have equal length;
                // getSrtCaptions and getCaptionsTranslated keep them that way.
                for (k in captionArrayList.indices) {
                    fw.append(
                        captionArrayList.get(k).ids.toString() + "\n" +
                                captionArrayList.get(k).stime + " --> " + captionArrayList.get(k).etime + "\n"
                                + captiontranslatedArrayList.get(k) + "\n\n"
                    )
                }
                fw.flush()
                fw.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            SrtPreExecuteThread(this@TranslateScreen).start()
        }
    }
}
