/*
 * Connects a Cordova app to a QR-code scanner and to LinceReaderService, and also offers a
 * server-certificate capture helper and three actions that return XOR-decoded string pairs.
 * execute dispatches each JavaScript action and stores its CallbackContext in a field that later
 * asynchronous steps reply through. A scan opens the ZXing capture activity. onActivityResult then
 * either returns the text or, in raw mode, keeps the payload's last bytes and passes the payload
 * to the reader service. The service's finishing broadcast is turned into a JSON object by
 * handleLinceResult, decodeData feeds base64-decoded bytes into the same reader path, and the
 * broadcast receiver is registered once and removed in onDestroy.
 */
package br.com.tormebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import br.gov.tordetra.lince.integration.LinceReaderService;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinceIntegrationPlugin extends CordovaPlugin {
	private static final String TAG = "LinceIntegrationPlugin";
	/**
	 * Overwritten by every execute call, so a scan result, reader broadcast or certificate reply
	 * goes to the callback of the most recent action, not necessarily the one that started the
	 * work.
	 */
	private CallbackContext callbackContext;
	/**
	 * Chooses what onActivityResult does with a scan: false returns the decoded text, true reads
	 * the raw byte segment and sends it to the reader service. execute resets it on every call.
	 */
	private boolean passRawBytes = false;
	/**
	 * Created and registered lazily by the first linceDecode and reused afterwards; null means
	 * nothing is registered, which onDestroy relies on before unregistering.
	 */
	BroadcastReceiver linceResultReceiver;
	/**
	 * Number of trailing payload bytes that storeExtraBytes keeps and handleLinceResult returns
	 * under "extra".
	 */
	private static final int EXTRA_SIZE = 20;
	/**
	 * Static, so it is shared by all plugin instances. Set by storeExtraBytes before a read
	 * starts, added to the next successful reader result, then cleared so it is not attached to a
	 * later read.
	 */
	private static String extraData;
	/**
	 * Translates the human-readable labels that the reader service returns into the JSON keys sent
	 * to JavaScript; filled once in the static block.
	 */
	private static final HashMap<String, String> labelKeyPairs = new HashMap<String, String>();
	/**
	 * The six encodedKey strings serve as XOR keys in sendDecodedPair; each one's ISO-8859-1 bytes
	 * are read as a single big integer.
	 */
	private static final String encodedKeyA = "q2Dp9vi7684Gx77FWBR7Gpgz3jgMjGcJ";
	private static final String encodedKeyB = "9ot97GHgkd8CU968WXwP4X7FdCss6rhg";
	private static final String encodedKeyA2 = "bN8h2Wgbm3rypoue68p8Nyuyh277yiL9";
	private static final String encodedKeyB2 = "6caLU8RJe4Th8fjb8sdh4Wz2C9yc2Vv6";
	private static final String encodedKeyA3 = "9PXgzVv6WeTms67fyRiip4RT2U3u872u";
	private static final String encodedKeyB3 = "687eVzJuWHLfpM2H6c6b7TrmC7sx3YK8";
	/**
	 * The encodedValue strings are decimal integers that xorDecode combines with a key; the
	 * suffixes do not follow the keys' suffixes, so check sendDecodedPair before renaming or
	 * editing one.
	 */
	private static final String encodedValueA = "44464862539144264133533624088354006322138749435481857430082212584676079239792";
	private static final String encodedValueB = "25978754538551272627226027462472151044332812677316382109764876263432745197315";
	private static final String encodedValueA2 = "46410006482231093219649935927853729709837369993794949420712406577324968930384643348470934988773378494854886852745357567608111716348201241148301284395190890827507222209475511045397414593026428343216484023647105519235189534154579764349363952201710618136716539267429287823901476955403603430259679876214388250380325631588778530634831229648483134820371518364707238003152328392793286367121104785794422699465678168104238228375278336020704032412368408993665638726404545745358562590486419406784400362494784469030886764432937786648594649105729407102512218677258115155254328042351633962631895930327734125199475412935901590273623316930155322157578692403269254168878111832986066160398043410562777940472489514413280651879632345742848053263583554057437933357092389192563527124369043394422457147748822006050684698672711229511778365892709373602236811315558448951275674287947472679732428959934028537677696361180586243803722821600087498152651040363464363325559328747927030370801531790182524754485888656639379847134636415727666052622511067506340578816977232875522202001266467583661521393941387854554318691161532946461190702684522130916073233051442838655366275073612017994605848704235459349422602502957035349483453108408152477902553998001042946209644944152867540376200540566908316449880231232403586226848608063415343496668632527711906495191640465434889985316537097398883247576300229774514650869486564932540792598508536901427095647021267140544224396403045631926352244259153039095712264096960008705819780107845706931157612235246516200310643490913374164270038283687583676083250141449367676750258799164537927941443196540777206515337373416206726936943384983519235038776782533362518252151804302859954462088801431867716430548193856710071478333139682725369716773555099927198410189852097215516447748183862916793982706533467295187349343906127124853281895467903793670191335121454547851210238272187631486122182075405212580060639965059306803703184705913353970444560707671904078582146085550085078725372932640998564102732785057420893768668142274288452068190604001751553563046942797677537667440975538914364060207755654407509004897498928396769948218989969057126817181486182626825442795713086240119513794273750771846219601029849593377399850572155517591387103777879463804662187884782692725631375963171550262563675422696098969864682398796405809613580563593079019174025753633119824846967413873261973533087350844287649955465434483584207335442075631452104432525425530113175692610875746448556092612796984192812011496050138813371330662913936036070926666161594185941225249989030354822629858956300112644407784896216622753567068839449037129536781035129623354774305428073038068219050499619610522105275915811678914532931971922303332692972781211591222746721598873488172786423150258484645064521066513683133377501217453864413388537518889986372424620983379229862972222303697139111104540021637477171208352382036926171867793577286723824368352384726475010298509482444299942268631106691101289103437270806630445279561384929912957118386565849901341817757949193630755064861566212277938154400981754967609170414257819711826839189739924079250729714192282064466426654834806702615188794771203100803377276441361710390807356174142225804260330903841520763183948553357777541756075055073816177235760776459057020505067627069461837247636770228469758386411082704180092075753296244638346195642081081270308425643258987843775290654253654329713997988941484863880435290465408990221991118167468872685741792711423716054915262509333578602231818110947942374673812161035685969915762823580834938267602586798653542916448515681211762144661306063035273225949320380231074279018113599829889389896205672596263543640029212872514421618332705715226142034508762986777093970900692281605387180199431193843894397173269424045942609457341578144634633432886896305627155038832447679264138212765018050308139551916696268194297090983985000361901104625117945832198375086081210849956942130265069978393214880315515261272318584656029589831925237469220738935760980728815133308743753078649421879050144783923684181190800277643565918251142906910583930589518702064777817163970634670261144246256315359131229220932780024900509583156575211011942192090442312417737278411169627287222274566913930589572977995119833131919383285879938904";
	private static final String encodedValueB2 = "1970325024718436408153318290420844525739506680871709059314336803658223731716";
	private static final String encodedValueB3 = "24524219587234825980309649136590739652405330756104849111846704126076272539770";
	private static final String encodedValueA3 = "61689479900740989916485141501571314981890568619395617021690247877903846383280388492711684933598718012392373262994347654087023178828494207828443432503654672746355019945151362671644315690591660597030200469981091429802799619328125907466344430117218032319254022159253403804164624944541597215350545817416710891550196660595444925077475640368919837959874924240249967397039770455030970259053658960541133774825652284490136073182658730239375503841528880192035615110775842264709191337801688934927510448670920397277695491140877503109219102087094760481682390885698603464287109310414186097193776025866028950845538932234201762791121170427629037000684493552584877147405980570515665844171202943211232284274162465795971435417260712878530484899536511630964673124964953276496703743447871878563401915169488346954736873839816016233011023466640078498102777031421699594994022392740256202375036060267151122912304876554599859783830244075643897394491989505408534618216797940857076223645300505703477473075505061106552016715361959957108268388794657990272912136089532791334248385389047397558230986492105869817110154194130165340839876324865521841202426502116409051643049778579583897790768162941930748640049956913337616761877882577987272400863442914385237509651702185410804155855907076284152163085343191895482617966165232586727209910853962950739918951233318062797361741358243294364477734223466420902871997010650308141126411978128369052449169824672915084044250919473802927106019908871435113332410985571145039567281493534006661749565965524526574765558559411548049177319736826834045957331112478162160909667440598462112327155031844812656016698010087144022998330916018253049066227497010463338644032172045152186316497806779576770753939343984533509489333357097727207220381819011841529430828941064232712786864041273516808032726406868099255803421632883265784458769329998834195682362264006755759057985367394249029790701915754656896133643634119996879672428795407144477085955855173620482387236167933633407910320188735577766862329116522034600173934779830980956081894757347500703141494861767585840743475318107839195700009816350782312482032143202431432782843422755102361951041119640572309514398934095706886097773417245246303124197969814299461829540186352964578840595089911301401600252165771016989155635234376665266381615481536905257325696697203241391178805311363533529580470469127568946429902063143121265265220470698019782871268710655526711423101008793264848342952154763628467236944622782879858392072204088916097748283088668941818164466013255681688027349153720548016798330341143706991494657361327686323216346331748389771982561252158638703600574294910330457748739530043710888406213498537447934777327300486759577774116012473724447587723558940012725535673731027950842445306515909939477761361023474713776420744256264756061206950590940757854064050925389541420772795005145171921274040006585231837481225415196092904745626246831900865612389912612833111736376083444868570657830402596936326338543291472892264718378823916844415973935048860683638678388777211686051450487551881230573820953795450980481778023543773285616259136047406724278602370288196021570380426032740841888597653829981477717138902289330251525918626621559963662426456040476699460315395423120222055260565557629984686603665517890409601435057634614205109680244204506645163769790946129276565816920509315364326579539135120311104556710410233674804017011094518653265708412752625228832423926061000482972435109384813285944093282883001182867768838278073409279955806091806084502102453008422010323301423696265937907357855260910109558829688054261760598841949238753059918176853946258905453661991367426501265314433732258220782254513106447562406892543608458848158043425155111623474057384537302003501025052090506322467826833850115955881991937089766765597045150611069517295372392805063312603677678987366352851340189076047261678836643547441089539322971951496499260026720972822469695980963687548503380449416459780675065078197377315360488623849173778401752181216199765421399361723221769330062041824755667747012948316220524889153861544471897094753413464591369729073021397135342566406870729785323088914132914895562460054704634145185953185643690406925961350617877802339610840446120742367691920850787205207957148820240076871109292637508668650428957058811673939991481959";
	static {
		// Keys must match the reader's labels exactly, including accents and capitals, because
		// handleLinceResult looks each label up verbatim.
		labelKeyPairs.put("Número do ICN", "icn");
		labelKeyPairs.put("Nome", "nome");
		labelKeyPairs.put("Matrícula do Nascimento", "matricula");
		labelKeyPairs.put("Data de Nascimento", "data_nascimento");
		labelKeyPairs.put("Filiação 1", "nome_filiacao_1");
		labelKeyPairs.put("Filiação 2", "nome_filiacao_2");
		labelKeyPairs.put("Naturalidade", "descricao_naturalidade");
		labelKeyPairs.put("CPF", "cpf");
		labelKeyPairs.put("Título de Eleitor", "numero_titulo");
		labelKeyPairs.put("Situação do Registro", "situacao_registro");
		labelKeyPairs.put("Data de Expedição", "data_expedicao");
		labelKeyPairs.put("Órgão Expedidor", "orgao_expedidor");
		labelKeyPairs.put("Data da Última Atualização", "data_atualizacao");
		labelKeyPairs.put("UF", "uf");
	}

	@Override
	public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
		// The base class must run first so that the cordova field used by scanQRCode, linceDecode
		// and installNewSslCert is set.
		super.initialize(cordova, webView);
		Log.d(TAG, "Initializing LinceIntegrationPlugin");
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		// Stored before dispatching so that sendError and the asynchronous replies below can reach
		// this call's callback.
		this.callbackContext = callbackContext;
		// Cleared here so that a plain scan never inherits raw mode from an earlier scanQRCodeData
		// call.
		this.passRawBytes = false;
		if (action.equals("scanQRCode")) {
			this.scanQRCode();
		} else if (action.equals("scanQRCodeData")) {
			// Raw mode must be set before scanQRCode, because onActivityResult reads the flag when
			// the capture activity returns.
			this.passRawBytes = true;
			this.scanQRCode();
		} else if (action.equals("decodeData")) {
			final String base64Data = args.getString(0);
			// A blank argument is rejected here and never reaches the reader; a non-blank but
			// malformed one fails later in decodeData with the parse error.
			if (base64Data == null || base64Data.trim().isEmpty()) {
				this.sendError("Parametro 'data' inválido.");
			} else {
				this.decodeData(base64Data);
			}
		} else if (action.equals("installNewSslCert")) {
			// Network, keystore, file and cast failures from installNewSslCert all become an error
			// callback carrying the exception's text, so JavaScript always gets a reply when an
			// exception is thrown.
			try {
				this.installNewSslCert(args);
			} catch (Exception e) {
				e.printStackTrace();
				this.sendError(e.toString());
			}
		} else if (action.equals("KMzkpHPzfTtceXRgrZ")) {
			// These three actions return pair 0, 1 and 2 of sendDecodedPair respectively.
			this.sendDecodedPair(0);
		} else if (action.equals("mExnzYFbVUMJECPYDE")) {
			this.sendDecodedPair(1);
		} else if (action.equals("kGWyzoZPVGDpsKPnXw")) {
			this.sendDecodedPair(2);
		} else {
			// Returning false tells Cordova that the action name is unknown; nothing is sent on
			// the callback.
			return false;
		}
		return true;
	}

	private static final void handleLinceResult(final Intent intent, final CallbackContext callbackContext)
			throws JSONException {
		// A missing success flag counts as failure, which routes to the error branch with the
		// service's failure reason.
		final boolean success = intent.getBooleanExtra(LinceReaderService.EXTRA_RESULT, false);
		Log.d(TAG, "handleLinceResult success " + success);
		if (success) {
			// Labels and data are parallel arrays: entry i of labelArray names entry i of
			// dataArray, and each label is renamed through labelKeyPairs.
			final String[] dataArray = intent.getStringArrayExtra(LinceReaderService.EXTRA_RESULT_DATA);
			final String[] labelArray = intent.getStringArrayExtra(LinceReaderService.EXTRA_RESULT_LABELS);
			final Bitmap image = intent.getParcelableExtra(LinceReaderService.EXTRA_RESULT_IMAGE);
			final JSONObject data = new JSONObject();
			// With no data array, no callback is sent and extraData is not cleared.
			if (dataArray != null) {
				for (int i = 0; i < dataArray.length; i++) {
					data.put(labelKeyPairs.get(labelArray[i]), dataArray[i]);
				}
				// The photo is always added to a successful result, as a PNG data URI.
				data.put("foto", bitmapToBase64(image));
				if (extraData != null) {
					data.put("extra", extraData);
				}
				callbackContext.success(data);
				// Cleared only after success, so the trailing bytes of one scan are never reported
				// with another read.
				extraData = null;
			}
		} else {
			final String error = intent.getStringExtra(LinceReaderService.EXTRA_FAILURE_REASON);
			Log.d(TAG, "handleLinceResult error " + error);
			// Whatever reason string the service supplied is passed straight to JavaScript as the
			// error.
			callbackContext.error(error);
		}
	}

	private static String bitmapToBase64(final Bitmap bitmap) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		// Base64.DEFAULT breaks its output into lines of 76 characters. The newlines are removed
		// so that the data URI is a single unbroken string.
		return "data:image/png;base64," + (Base64.encodeToString(byteArray, Base64.DEFAULT).replaceAll("\\n", ""));
	}

	private void linceDecode(final byte[] content) {
		if (this.linceResultReceiver == null) {
			this.linceResultReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(final Context context, final Intent intent) {
					// Other actions that match no registration are ignored; only the reader's
					// read-finished broadcast is handled.
					if ((intent != null) && LinceReaderService.ACTION_BROADCAST_READ_FINISHED.equals(intent.getAction())) {
						try {
							// The callback is read from the field when the broadcast arrives, not
							// when the read was started.
							handleLinceResult(intent, LinceIntegrationPlugin.this.callbackContext);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			final IntentFilter filter = new IntentFilter(LinceReaderService.ACTION_BROADCAST_READ_FINISHED);
			// The receiver is registered on the application context, so onDestroy must unregister
			// it through that same context.
			this.cordova.getActivity().getApplicationContext().registerReceiver(this.linceResultReceiver, filter);
		}
		// The read runs inside the reader service; its outcome comes back only through the
		// broadcast handled above, never as a return value.
		LinceReaderService.startDataReading(this.cordova.getActivity(), content);
	}

	@Override
	public void onDestroy() {
		if (this.linceResultReceiver != null) {
			// The field is set to null afterwards so that a later linceDecode registers a fresh
			// receiver.
			this.cordova.getActivity().getApplicationContext().unregisterReceiver(this.linceResultReceiver);
			this.linceResultReceiver = null;
		}
	}

	private void scanQRCode() {
		// Routes the capture activity's result to this plugin's onActivityResult instead of
		// another plugin's.
		this.cordova.setActivityResultCallback(this);
		final IntentIntegrator integrator = new IntentIntegrator(this.cordova.getActivity());
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setBeepEnabled(false);
		// Uses the app's own AnyOrientationActivity as the capture screen in place of the default
		// one.
		integrator.setCaptureActivity(AnyOrientationActivity.class);
		integrator.setPrompt("Alinhe o código para a leitura.");
		integrator.initiateScan();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// A null intent, or one that IntentIntegrator does not claim, is answered with an
		// empty-string success, so JavaScript sees "no code" rather than an error.
		if (intent != null) {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (result != null) {
				try {
					if (this.passRawBytes) {
						// ZXing's capture activity puts the raw bytes of the code's first byte
						// segment under this key; this extra can be absent, in which case
						// storeExtraBytes skips it and the reader receives null.
						final byte[] dataBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_0");
						// Must come before linceDecode so that extraData is already set when the
						// reader's broadcast arrives.
						this.storeExtraBytes(dataBytes);
						this.linceDecode(dataBytes);
					} else {
						callbackContext.success(result.getContents());
					}
				} catch (Exception e) {
					// Any exception in either branch, including a payload shorter than EXTRA_SIZE,
					// is reported as the fixed ZXing parse error.
					sendParseDataError();
				}
			} else {
				callbackContext.success("");
			}
		} else {
			callbackContext.success("");
		}
	}

	void installNewSslCert(JSONArray args) throws Exception {
		String host = args.getString(0);
		final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty keystore, so the trust manager factory starts with no
		// trusted certificates.
		ks.load(null);

		final SSLContext context = SSLContext.getInstance("SSL");
		final TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);

		X509TrustManager defaultTrustManager = (X509TrustManager) tmf
				.getTrustManagers()[0];

		// The wrapper's checkServerTrusted only records the chain the server presents, so the
		// handshake finishes and the chain can be read afterwards.
		SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
		context.init(null, new TrustManager[] { tm },
				new SecureRandom());
		SSLSocketFactory factory = context.getSocketFactory();

		URL url = new URL(host);
		// Reduces the argument to scheme and host, dropping any port, path or query. A URL whose
		// host is a.b.c with some path becomes the scheme, then "://", then a.b.c.
		host = url.getProtocol() + "://" + url.getHost();
		url = new URL(host);
		// A non-HTTPS URL makes this cast throw ClassCastException, which execute reports as an
		// error.
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(factory);
		// Called only to run the TLS handshake, which fills tm.chain; the content itself is
		// discarded.
		connection.getContent();

		X509Certificate[] chain = tm.chain;
		if (chain == null) {
			// In this branch nothing is sent to the callback; only a line is printed.
			System.out.println("Could not obtain server certificate chain");
		} else {
			// The first entry of the chain is the server's own certificate; the rest of the chain
			// is not saved.
			X509Certificate cert = chain[0];

			final String dataDir = cordova.getActivity().getDataDir().getAbsolutePath();
			// Drops the scheme and every dot from the host, so host a.b.c gives the file name
			// abc.cer.
			final String certFileName = host.replaceAll("https://", "")
					.replaceAll("\\.", "");
			final String certTempPath = dataDir + "/" + certFileName + ".cer";

			// An existing file with the same name is overwritten.
			FileOutputStream os = new FileOutputStream(certTempPath);
			// getEncoded returns the DER form, which is what the .cer file holds; the returned
			// path tells JavaScript where to find it.
			os.write(cert.getEncoded());
			os.close();
			callbackContext.success(certTempPath);
		}
	}
	
	private void sendParseDataError() {
		this.sendError("ZXing IntentIntegrator parse error");
	}

	private void sendError(final String msg) {
		// Uses the field, so the error goes to the callback of the latest execute call.
		this.callbackContext.error(msg);
	}

	private void decodeData(final String base64Data) {
		try {
			// Base64.decode throws IllegalArgumentException on bad input, which is caught below
			// and reported as the parse error.
			final byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
			this.linceDecode(data);
		} catch (Exception e) {
			this.sendParseDataError();
		}
	}

	// Keeps the last EXTRA_SIZE bytes of the scanned payload, sent back as "extra" with the read result.
	private void storeExtraBytes(final byte[] dataBytes) {
		if (dataBytes != null) {
			// For a payload of 100 bytes this copies indices 80 to 99. A payload shorter than
			// EXTRA_SIZE gives a negative start index, so copyOfRange throws.
			final byte[] extraBytes = Arrays.copyOfRange(dataBytes, dataBytes.length - EXTRA_SIZE, dataBytes.length);
			// Decodes with the platform default charset, so a multi-byte or invalid sequence can
			// produce a string whose length is not EXTRA_SIZE.
			final String extraRaw = new String(extraBytes);
			// extraData is set only when the 20 bytes decode to exactly 20 characters; otherwise
			// the previous value stays.
			if (extraRaw.length() == EXTRA_SIZE) {
				extraData = extraRaw;
			}
		}
	}

	/**
	 * A trust manager that accepts any server chain and remembers the last one offered, used by
	 * installNewSslCert only to capture a server's certificate.
	 */
	private static class SavingTrustManager implements X509TrustManager {
		private final X509TrustManager tm;
		private X509Certificate[] chain;

		SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array means no issuers are advertised to the peer.
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// No exception is thrown, so every server chain passes; the stored array is what
			// installNewSslCert reads after the connection.
			this.chain = chain;
		}
	}

	// Sends back the two decoded values "a" and "b" of the selected pair.
	private void sendDecodedPair(final int pair) throws JSONException {
		String firstKey = "";
		String firstValue = "";
		String secondKey = "";
		String secondValue = "";

		final JSONObject data = new JSONObject();

		// Each pair combines keys and values with different suffixes. For example, pair 0 uses
		// encodedKeyA with encodedValueA3, and encodedKeyB2 with encodedValueB2.
		switch (pair) {
			case 0:
				firstKey = encodedKeyA;
				firstValue = encodedValueA3;
				secondKey = encodedKeyB2;
				secondValue = encodedValueB2;
				break;
			case 1:
				firstKey = encodedKeyA3;
				firstValue = encodedValueA2;
				secondKey = encodedKeyB;
				secondValue = encodedValueB;
				break;
			case 2:
				firstKey = encodedKeyA2;
				firstValue = encodedValueA;
				secondKey = encodedKeyB3;
				secondValue = encodedValueB3;
				break;
		}

		// Both parts are decoded independently with their own key.
		data.put("a", xorDecode(firstKey, firstValue));
		data.put("b", xorDecode(secondKey, secondValue));
		this.callbackContext.success(data);
	}

	// XORs the key's ISO-8859-1 bytes with the decimal value and returns the result as ISO-8859-1 text.
	private String xorDecode(final String key, final String value) {
		final Charset isoCharset = Charset.forName("ISO-8859-1");
		// The key bytes are read as one big-endian two's-complement integer. For example, the
		// one-byte key "A" (0x41) becomes 65.
		final BigInteger keyInt = new BigInteger(key.getBytes(isoCharset));
		final BigInteger valueInt = new BigInteger(value);
		// XOR with the value. For example, 65 XOR 3 is 66, which toByteArray gives as the single
		// byte 0x42, read as "B".
		byte[] xorBytes = keyInt.xor(valueInt).toByteArray();
		// toByteArray adds a leading zero byte when the top bit of the first byte is set, so that
		// the number stays positive. That sign byte is dropped so it does not become a leading NUL
		// character in the text.
		if (xorBytes[0] == 0) {
			xorBytes = Arrays.copyOfRange(xorBytes, 1, xorBytes.length);
		}
		return new String(xorBytes, isoCharset);
	}

}
