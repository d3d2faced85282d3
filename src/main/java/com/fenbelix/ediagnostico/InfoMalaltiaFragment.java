/*
 * Shows one disease's detail screen. It loads diagnoses and then diseases through the
 * AppController singleton, and once the disease arrives it sets the title, logs an analytics event
 * and fills a ViewPager with an HTML info tab and, when the disease has pathologies, an image-grid
 * tab. The nested pager adapter, grid adapter and banner task all read the fragment's shared
 * fields malaltia, diagnosi, urlBanner and urlDesti. When BannerTask gets a reply with an image
 * URL, it stores the URL and forces the pages to be rebuilt so the info HTML includes the banner.
 * Links inside the info page marked with pApp are caught to open DiagnosiActivity.
 */
package com.fenbelix.ediagnostico;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenbelix.ediagnostico.db.DB_diagnosi;
import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.utils.HttpUtil;
import com.fenbelix.ediagnostico.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Host fragment; expects an arguments bundle with "id_malaltia" and a
 * NavActivity/AppCompatActivity host with a support action bar.
 */
public class InfoMalaltiaFragment extends Fragment {
    private TabLayout tabLayout;
    /**
     * Reassigned each time page 0 is instantiated, so it always points at the latest info WebView.
     */
    WebView webview;
    /**
     * Lets the anonymous listener pass the fragment to BannerTask, because inside the listener
     * "this" is the listener.
     */
    InfoMalaltiaFragment self;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Null until onAllMalaltiesLoad runs; while null the pager adapter reports zero pages.
     */
    private DB_malaltia malaltia;
    public int id_malaltia;
    private Context context;
    /**
     * Stays null when the disease has no diagnosis entry or the diagnosis load failed; null hides
     * every lab-diagnosis button in the info HTML.
     */
    private DB_diagnosi diagnosi = null;
    /**
     * Empty means no banner is drawn; BannerTask clears it first and then fills it from the server
     * reply.
     */
    public String urlBanner = "";
    public String urlDesti = "";
    /**
     * Set by BannerTask once any reply is handled, so the banner request is made at most once per
     * fragment instance.
     */
    public Boolean bannerCarregat = false;

    public InfoMalaltiaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_info_malaltia, container, false);
        setHasOptionsMenu(true);
        context = getActivity();
        self = this;
        final AppController ac = AppController.getInstance();
        ImageView ivLogo = (ImageView) rootView.findViewById(R.id.ivLogo);
        ContextWrapper cw = new ContextWrapper(context);
        // The logo is read from the app-private "logos" directory; NO_CACHE below makes a replaced
        // logo.png show instead of a stale in-memory bitmap.
        File path = cw.getDir("logos", Context.MODE_PRIVATE);
        File imageFile = new File(path, "logo.png");
        Picasso.get().load(imageFile).memoryPolicy(MemoryPolicy.NO_CACHE).into(ivLogo);
        ivLogo.setVisibility(View.VISIBLE);

        // Bundle.getInt returns 0 when the key is absent, so a missing id silently looks up
        // disease 0.
        id_malaltia = getArguments().getInt("id_malaltia");

        // Receives the full disease map; everything that needs malaltia is built here, after it is
        // known.
        MalaltiesListener mListenerMalaltia = new MalaltiesListener() {
            @Override
            public void onAllMalaltiesLoad(Map<Integer, DB_malaltia> malalties) {
                // A page left before its data arrives builds nothing.
                if (!isAdded()) {
                    return;
                }
                malaltia = malalties.get(id_malaltia);
                Spanned shareTitol;
                // The two-argument fromHtml exists only from API 24; older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareTitol = Html.fromHtml(malaltia.getTitol(), Html.FROM_HTML_MODE_COMPACT);
                } else {
                    shareTitol = Html.fromHtml(malaltia.getTitol());
                }

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(shareTitol);

                // Log the content selection to Firebase Analytics
                Bundle bundle = new Bundle();
                // Disease id 12 becomes the item id "malaltia_12".
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "malaltia_" + id_malaltia);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, malaltia.getTitol());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "malaltia");
                ac.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Create the adapter that returns a page for each section.
                mSectionsPagerAdapter = new SectionsPagerAdapter(context);

                // Set up the ViewPager with the sections adapter.
                mViewPager.setAdapter(mSectionsPagerAdapter);

                // Must run after setAdapter: the tabs exist only once the TabLayout has read the
                // adapter's pages.
                createTabIcons();

                // Requested only when online and not already loaded.
                if ((!bannerCarregat) && (ac.isOnline())) {
                    new BannerTask(self).execute();
                }
            }

            @Override
            public void onAllMalaltiesGrupLoad(TreeMap<String, List<DB_malaltia>> malaltiesGrup) {
            }

            @Override
            public void onError() {
                Toast.makeText(context, ac.getStringIdioma("no_conexio"), Toast.LENGTH_LONG).show();
            }
        };

        // Diagnoses are fetched first; both success and error continue to the disease load, so the
        // page still appears without lab data.
        DiagnosiListener mListenerDiagnosi = new DiagnosiListener() {
            @Override
            public void onAllDiagnosiLoad(Map<Integer, DB_diagnosi> diagnosis) {
                diagnosi = diagnosis.get(id_malaltia);
                ac.getAllMalalties(mListenerMalaltia);
            }

            @Override
            public void onError() {
                ac.getAllMalalties(mListenerMalaltia);
            }
        };

        // Starts the load chain: diagnoses, then diseases, then pages and banner.
        ac.getAllDiagnosi(mListenerDiagnosi);


        Utils utils = new Utils();
        utils.configuraFragment(this, rootView, ac.getStringIdioma("ediagnostico"), ac.getStringIdioma("ediagnostico"), true);

        // The ViewPager, which allows swiping horizontally between the sections.

        mViewPager = (ViewPager) rootView.findViewById(R.id.container);
        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // The number of tabs follows the adapter's getCount, so it changes once the adapter is
        // set.
        tabLayout.setupWithViewPager(mViewPager);

        // The colour comes from a stored configuration string in a form Color.parseColor accepts,
        // such as "#RRGGBB".
        tabLayout.setBackgroundColor(Color.parseColor(ac.getValor("primaryDarkColor")));
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);

        return rootView;
    }

    /**
     * Replaces the empty tab titles with inflated views holding a label and an icon. It runs again
     * after a banner rebuild, since the TabLayout repopulates its tabs from the adapter and drops
     * the custom views.
     */
    private void createTabIcons() {
        final AppController ac = AppController.getInstance();
        Log.i("p333", "num tabs=" + tabLayout.getTabCount());
        LinearLayout myCustomTabView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView tvTab = (TextView) myCustomTabView.findViewById(R.id.tab);
        tvTab.setText(ac.getStringIdioma("info"));
        tvTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_info, 0, 0, 0);
        tabLayout.getTabAt(0).setCustomView(myCustomTabView);

        // Tab 1 exists only when there are pathologies, matching getCount returning 2.
        if (malaltia.patologies.size() > 0) {
            LinearLayout myCustomTabView2 = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
            TextView tvTab2 = (TextView) myCustomTabView2.findViewById(R.id.tab);
            tvTab2.setText(ac.getStringIdioma("related_images"));
            tvTab2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_atlas, 0, 0, 0);
            tabLayout.getTabAt(1).setCustomView(myCustomTabView2);
        }
    }

    /**
     * Picks the thumbnail source in order of preference: a bundled asset under atlas/, a
     * downloaded file in internal storage, the network when online, and otherwise a fallback
     * drawable.
     */
    private void mostrarMiniaturaPatologia(String imatge, ImageView ivPatologia) {
        AppController ac = AppController.getInstance();
        if (ac.isAssetExists("atlas/" + imatge)) {
            loadAssetsImage(imatge, ivPatologia);
        } else if (ac.isImageExists(imatge)) {
            loadFilesImage(imatge, ivPatologia);
        } else if (ac.isOnline()) {
            loadInternetImage(imatge, ivPatologia, true);
        } else {
            loadNoImage(ivPatologia);
        }
    }

    private void loadAssetsImage(String imatge, ImageView iv) {
        Picasso.get()
                .load("file:///android_asset/atlas/" + imatge)
                .into(iv);
    }

    private void loadFilesImage(String imatge, ImageView iv) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getFilesDir();

        // For "37.jpg" this is <filesDir>/37.jpg.
        File f = new File(directory.getAbsolutePath() + "/" + imatge);
        Picasso.get().load(f).into(iv);
    }

    /**
     * With miniatura true it loads the "m_"-prefixed thumbnail cropped to 200x200 into a
     * Utils-made target. Otherwise it loads the "w_"-prefixed image over a faded placeholder.
     */
    private void loadInternetImage(String imatge, ImageView iv, boolean miniatura) {
        Utils utils = new Utils();
        if (miniatura) {
            Picasso.get()
                    .load(AppController.getInstance().urlAtlas + "m_" + imatge)
                    .resize(200, 200)
                    .centerCrop()
                    .into(utils.picassoImageTarget(context, imatge, iv));
        } else {
            // Placeholder: faded copy of the image from the assets
            Drawable d;
            try {
                d = Drawable.createFromStream(context.getAssets().open("atlas/" + imatge), null);
                // An alpha of 50 out of 255 gives about 20% opacity.
                d.setAlpha(50);
                Log.i("ediag", "drawable ok");
            } catch (Exception e) {
                // Fall back to the default drawable
                d = ContextCompat.getDrawable(getActivity(), R.drawable.enfermedades);
                Log.i("ediag", "drawable ko");
            }

            Picasso.get()
                    .load(AppController.getInstance().urlAtlas + "w_" + imatge)
                    .placeholder(d)
                    .into(iv,
                            new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
        }
    }

    private void loadNoImage(ImageView iv) {
        Picasso.get()
                .load(R.drawable.enfermedades)
                .into(iv);
    }

    /**
     * Builds the pages as plain views rather than fragments; each page object is the inflated
     * layout itself.
     */
    public class SectionsPagerAdapter extends PagerAdapter {

        private final Context context;

        public SectionsPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int resId = 0;

            // Position 0 is the HTML info page and position 1 the pathology grid; getCount never
            // asks for more than two.
            switch (position) {
                case 0:
                    resId = R.layout.fragment_info_malaltia;
                    break;
                case 1:
                    resId = R.layout.layout_patologies_malaltia;
                    break;
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(resId, collection, false);
            final AppController ac = AppController.getInstance();

            switch (position) {
                case 0:
                    // Assembles the body in a fixed order: description, alternative names,
                    // optional lab-diagnosis button, optional banner, then each non-empty section
                    // under a heading.
                    StringBuilder sb = new StringBuilder();

                    if (malaltia != null) {
                        sb.append("<p class='descripcio'>");
                        sb.append(malaltia.getDescripcio());
                        sb.append("</p>");
                    }

                    sb.append("<span class='noms_alt'>");
                    sb.append(ac.getStringIdioma("nombres_alternativos"));
                    sb.append(":");
                    sb.append(malaltia.getNoms_alternatius());
                    sb.append("</span>");

                    if (diagnosi != null) {
                        // The relative href resolves against the asset base URL and is caught by
                        // WBClient, which reads the id after "diagnosi-".
                        sb.append("<p class='text-right'><a class='btn btn-default' href='?pApp=diagnosi-");
                        sb.append(malaltia.getId_malaltia());
                        sb.append("'>");
                        sb.append(ac.getStringIdioma("info_diagnostico_laboratorial"));
                        sb.append("</a></p>");
                    }

                    // Both URLs are HTML-encoded so a quote in them cannot close the attribute
                    // early.
                    if (urlBanner.length() > 0) {
                        sb.append("<a href='");
                        sb.append(TextUtils.htmlEncode(urlDesti));
                        sb.append("'><img src='");
                        sb.append(TextUtils.htmlEncode(urlBanner));
                        sb.append("' style='max-width:100%; display:block;margin:0px auto;'></a>");
                    }

                    // Section order on screen is this array's order; each key also serves as the
                    // string id for its heading.
                    String[] apartats = {"info", "simptomes", "causes", "diagnostic", "control"};
                    if (malaltia != null) {
                        for (String apartat : apartats) {
                            if ((malaltia.getApartat(apartat) != null) && (malaltia.getApartat(apartat).length() > 0)) {
                                sb.append("<h3>");
                                sb.append(ac.getStringIdioma(apartat));
                                sb.append("</h3>");
                                // The lab-diagnosis button is repeated just under the "diagnostic"
                                // heading.
                                if ((diagnosi != null) && (apartat.contentEquals("diagnostic"))) {
                                    sb.append("<p class='text-right'><a class='btn btn-default' href='?pApp=diagnosi-");
                                    sb.append(malaltia.getId_malaltia());
                                    sb.append("'>");
                                    sb.append(ac.getStringIdioma("info_diagnostico_laboratorial"));
                                    sb.append("</a></p>");
                                }
                                sb.append(malaltia.getApartat(apartat));
                            }
                        }
                    }
                    // A fixed viewport width of 750 scales the page to that width; the relative
                    // stylesheet path resolves to assets/css/estils.css through the base URL
                    // below.
                    String html = "<!DOCTYPE HTML><html><head><meta name=\"viewport\" content=\"width=750, initial-scale=1.0, maximum-scale=1.0\"><link rel=\"stylesheet\" type=\"text/css\" href=\"css/estils.css\" /></head><body>" + sb;

                    html += "</body></html>";

                    webview = (WebView) layout.findViewById(R.id.webView1);

                    WebSettings settings = webview.getSettings();
                    // Page content is always rebuilt from the string, so nothing is served from
                    // the WebView cache.
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    settings.setBlockNetworkImage(false);
                    settings.setLoadsImagesAutomatically(true);
                    settings.setGeolocationEnabled(false);
                    settings.setNeedInitialFocus(false);
                    settings.setSaveFormData(false);

                    // The asset base URL is what lets the relative stylesheet and the "?pApp="
                    // links resolve.
                    webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                    webview.setWebViewClient(new WBClient());
                    break;
                case 1:
                    // Numero de columnes del grid: 2 en pantalles normals i 3 en pantalles molt grans
                    int screenSize = getResources().getConfiguration().screenLayout &
                            Configuration.SCREENLAYOUT_SIZE_MASK;
                    int numCols = ((screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? 3 : 2);
                    RecyclerView gvPatologies = (RecyclerView) layout.findViewById(R.id.gvPatologies);
                    gvPatologies.setLayoutManager(new GridLayoutManager(context, numCols));
                    // 10dp converted to pixels, shared by the decoration for the edges and the
                    // gaps.
                    int spacing = (int) Utils.convertDpToPixel(10);
                    gvPatologies.addItemDecoration(new GridSpacingItemDecoration(numCols, spacing, true));
                    PatologiesAdapter patologiesAdapter = new PatologiesAdapter();
                    gvPatologies.setAdapter(patologiesAdapter);
                    break;
            }
            collection.addView(layout);
            return layout;

        }

        /**
         * Logs page loads and turns in-page "pApp" links into app navigation.
         */
        private class WBClient extends WebViewClient {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("ediag", "onPageFinished " + url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ediag", "onPageStarted " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String par = "";
                try {
                    Log.i("ediag", url);
                    if (url.contains("pApp")) {
                        // The +5 skips "pApp" plus the following "="; for ".../?pApp=diagnosi-12",
                        // par is "diagnosi-12" and substring(9) gives 12.
                        par = url.substring(url.indexOf("pApp") + 5);
                        Log.i("ediag", par);

                        if (par.startsWith("diagnosi-")) {
                            int id_malaltia = Integer.parseInt(par.substring(9));

                            Intent mIntent = new Intent(context, DiagnosiActivity.class);
                            mIntent.putExtra("id_malaltia", id_malaltia);
                            mIntent.putExtra("malaltia", malaltia.getTitol());
                            // diagnosi is non-null here because the link is only written when
                            // diagnosi exists; parse or other errors fall to the catch and default
                            // handling.
                            mIntent.putExtra("descripcio", diagnosi.getDescripcio());
                            mIntent.putExtra("texte", diagnosi.getTexte());
                            mIntent.putExtra("urlBanner", urlBanner);
                            mIntent.putExtra("urlDesti", urlDesti);
                            startActivity(mIntent);
                        }
                        // Any URL containing "pApp" is consumed, even when it is not a diagnosi
                        // link.
                        return true;
                    }
                    // URLs without "pApp" keep the WebView's default handling.
                    return super.shouldOverrideUrlLoading(view, url);

                } catch (Exception e) {
                    Log.e("ediag", "error" + e.getMessage());
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            // No pages until the disease has loaded; after that one page, or two when there are
            // pathologies.
            if (malaltia == null) {
                return 0;
            } else if (malaltia.patologies.size() > 0) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, which is
            // how the banner gets into the info HTML.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles stay empty; createTabIcons supplies the label and icon views.
            return ""; // tabs amb icones
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matches the view returned by instantiateItem.
            return arg0 == arg1;
        }

    }

    /**
     * Lists the disease's pathologies in the grid; clicking either the title or the image opens
     * the atlas for that disease and pathology.
     */
    public class PatologiesAdapter extends RecyclerView.Adapter<PatologiesAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_patologia_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Position indexes the iteration order of the pathology key set, and the key converted
            // to an Integer is the pathology id.
            String sid_patologia = malaltia.patologies.keySet().toArray()[position].toString();
            final Integer id_patologia = Integer.valueOf(sid_patologia);
            String titol = malaltia.patologies.get(sid_patologia);

            holder.tvTitol.setText(titol);

            // Pathology id 37 becomes "37.jpg", the name looked up in assets, files and the atlas
            // URL.
            String imatge = id_patologia + ".jpg";
            mostrarMiniaturaPatologia(imatge, holder.ivPatologia);

            holder.tvTitol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NavActivity) getActivity()).mostrarAtles(id_malaltia, id_patologia);
                }
            });

            holder.ivPatologia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NavActivity) getActivity()).mostrarAtles(id_malaltia, id_patologia);
                }
            });
        }

        @Override
        public int getItemCount() {
            return malaltia.patologies.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivPatologia;
            TextView tvTitol;

            public MyViewHolder(View view) {
                super(view);
                ivPatologia = (ImageView) view.findViewById(R.id.ivPatologia);
                tvTitol = (TextView) view.findViewById(R.id.tvTitol);
                view.setBackgroundColor(Color.parseColor(AppController.getInstance().getValor("primaryColor")));
            }
        }

    }

    /**
     * Splits the spacing so every column has the same width. With 3 columns and 10px, integer
     * division gives left/right of 10/3, 7/6 and 4/10, so each inner gap is 3+7 or 6+4 = 10 and
     * each outer edge is 10.
     */
    private class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Items fill rows left to right, so position modulo spanCount is the column.
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; every item gets bottom spacing, so rows are
                // spaced evenly.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer sides get 0 and the inner gaps still total spacing; with
                // 2 columns and 10px, column 0 gets 0/5 and column 1 gets 5/0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Static, holding the fragment only through a WeakReference, so the pending request does not
     * keep a closed page alive.
     */
    private static class BannerTask extends AsyncTask<String, Void, String> {

        private final WeakReference<InfoMalaltiaFragment> mFragmentRef;

        private BannerTask(InfoMalaltiaFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";

            AppController ac = AppController.getInstance();

            ArrayList<Pair> params = new ArrayList<>();
            // Sends the user id, the disease id and the language as POST pairs.
            params.add(new Pair<>("id_u", String.valueOf(ac.getValorInt("id_user"))));
            params.add(new Pair<>("id_m", Integer.valueOf(mFragmentRef.get().id_malaltia)));
            params.add(new Pair<>("l", ac.get_idioma()));
            Log.i("ediag", "id_m=" + mFragmentRef.get().id_malaltia + " id-u=" + ac.getValorInt("id_user"));

            try {
                // On any exception result stays "", which the JSON parsing in onPostExecute
                // rejects and ignores.
                HttpUtil.sendPostRequest(ac.urlBanner, params);
                result = HttpUtil.readSingleLineRespone();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The page has gone and been collected: nothing is left to show the banner on.
            if (mFragmentRef.get() == null) {
                return;
            }
            // Marked loaded before parsing, so a failed or empty reply is not requested again.
            mFragmentRef.get().bannerCarregat = true;
            mFragmentRef.get().urlBanner = "";
            Log.i("p333", result);
            if (result != null) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    // Expects an object like {"resultat":true,"urlImatge":...,"urlDesti":...}; a
                    // missing key throws and is caught below.
                    Boolean resultat = jObj.getBoolean("resultat");
                    if (resultat) {
                        mFragmentRef.get().urlBanner = jObj.getString("urlImatge");
                        mFragmentRef.get().urlDesti = jObj.getString("urlDesti");
                        // An empty image URL leaves urlBanner empty, so no rebuild is needed and
                        // no banner is drawn.
                        if (jObj.getString("urlImatge").contentEquals("")) {
                            // no s'ha de mostrar el logo del banner
                        } else {
                            // mostrar la imatge del banner
                            mFragmentRef.get().mSectionsPagerAdapter.notifyDataSetChanged();
                            mFragmentRef.get().createTabIcons();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation pops this fragment off the back stack instead of using the default
                // up behaviour.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
