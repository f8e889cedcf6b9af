/*
 * Main screen of the app: a navigation drawer beside a content area whose fragment is swapped by
 * displayView and replaceFragment. onCreate sets up the shared image loader and local database. If
 * the database holds no card it asks the server for one, then fills the drawer header from the
 * stored profile. It also starts the background services and picks the first screen from the
 * static Parametros.Fragment. onActivityResult tells apart a picked profile image, a cropped
 * wallpaper and a barcode scan by request code. onRequestPermissionsResult routes each permission
 * answer back to the wallpaper chooser or to the fragment that asked.
 */
package com.taldario.hiup.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mylibrary.Tools.PermissionHandler;
import com.taldario.hiup.Async.DownloadHiCard;
import com.taldario.hiup.Async.atualizaVersao;
import com.taldario.hiup.Async.getMensagensOnStart;
import com.taldario.hiup.Async.getTwitCode;
import com.taldario.hiup.R;
import com.taldario.hiup.fragment.FragmentDrawer;
import com.taldario.hiup.fragment.HiCard;
import com.taldario.hiup.fragment.HiScanFragment;
import com.taldario.hiup.fragment.InicialFragment;
import com.taldario.hiup.fragment.TransmissionListFragment;
import com.taldario.hiup.fragment.gruposFragment;
import com.taldario.hiup.fragment.meuPerfilFragment;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.service.AtualizaPosicaoService;
import com.taldario.hiup.service.ProcurarAmigosService;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends BaseActivity implements FragmentDrawer.FragmentDrawerListener {

    private static String TAG = MainActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    ImageLoader loader;
    DatabaseHandler DH;
    PermissionHandler permissionHandler;
    /**
     * Name of the file at the root of external storage that chooseWallpaper asks the crop picker
     * to write into and that the 999 result branch copies from; the picked-image branch uses
     * Parametros.TEMP_PHOTO_FILE instead.
     */
    private String TEMP_PHOTO_FILE = "wallPaper";
    DisplayImageOptions defaultOptions;
    ImageLoaderConfiguration config;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permissionHandler = new PermissionHandler(this);

        // Images are cached in memory and on disk, show icone_usuario both while loading and for
        // an empty URI, and fade in over 300 ms; these options are also passed directly to
        // displayImage for the header photo.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario).displayer(new FadeInBitmapDisplayer(300))
                .build();
        config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).build();
        loader = ImageLoader.getInstance();
        loader.init(config);
        DH = new DatabaseHandler(this);

        // With no stored card, one is generated in the background from the stored name, email and
        // phone. The database keeps only the last path segment of the server reply, while the full
        // reply goes to DownloadHiCard.
        if(DH.getHicard() == null){
            new AsyncTask<Void, String, String>(){
                @Override
                protected String doInBackground(Void... voids) {
                    DatabaseHandler DH = new DatabaseHandler(MainActivity.this); // own handle: each call closes the db onCreate reads
                    ServiceHandler Sh = new ServiceHandler();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("Nome", DH.getUserNome()));
                    params.add(new BasicNameValuePair("Email", DH.getEmail()));
                    params.add(new BasicNameValuePair("Telefone", DH.getTelefone()));
                    String hicard = Sh.makeServiceCall(URLs.SERVER+"generateHiCard.php", ServiceHandler.POST, params);
                    // Example: a reply of "x/cards/abc.png" splits into ["x","cards","abc.png"]
                    // and h[h.length-1] is "abc.png"; a reply without "/" is stored whole.
                    String[] h = hicard.split("/");
                    DH.updateHicard( h[h.length-1] );
                    return hicard;
                }

                @Override
                protected void onPostExecute(String s) {
                    // Runs on the UI thread after doInBackground, with the unsplit server reply as
                    // the download source.
                    new DownloadHiCard( s ).execute();
                }
            }.execute();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // The header name and photo are filled in only when a non-empty phone number is stored;
        // otherwise the layout's defaults stay.
        if( DH.getTelefone() != null && !DH.getTelefone().equals("") ){
            ImageView foto = (ImageView) findViewById(R.id.imgPerfil);
            TextView nome_usuario = (TextView) findViewById(R.id.nome_usuario);
            nome_usuario.setText( DH.getUserNome() );
            loader.displayImage( DH.getimgPerfil(), foto, defaultOptions);
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // setDrawerListener(this) makes drawer taps arrive in onDrawerItemSelected, which maps the
        // tapped position through displayView.
        drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),mToolbar);
        drawerFragment.setDrawerListener(this);
        // Restarts the friend-search service each time this activity is created; see startService
        // below.
        startService();
        new getMensagensOnStart(this).execute();
        // Parametros.Fragment picks the first screen. "grupos" opens position 1 once (it is cleared
        // here), any other non-empty value opens the profile, and an empty value opens position 0.
        if( !Parametros.Fragment.equals("") ){
            if( Parametros.Fragment.equals("grupos") ){
                displayView(1);
                Parametros.Fragment = "";
            }
            else{
                replaceFragment( new meuPerfilFragment(), "Perfil" );
            }
        }
        else{
            displayView(0);
        }

        // Tapping the header always opens the profile screen and closes the left drawer, the same
        // screen chosen above when Parametros.Fragment holds any value other than "grupos".
        LinearLayout nav_header_container = (LinearLayout) findViewById(R.id.nav_header_container);
        nav_header_container.setBackgroundColor(getResources().getColor(Parametros.colorPrimary));
        nav_header_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new meuPerfilFragment(), "Perfil");
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        // The version report is sent only when online and when requestPermission returns true for
        // READ_PHONE_STATE. Code 300 has no case in onRequestPermissionsResult, so granting it
        // from the prompt does not send the report until a later onCreate.
        if( util.isConnected( this )) {
            try {
                if (permissionHandler.requestPermission(android.Manifest.permission.READ_PHONE_STATE, 300)) {
                    new atualizaVersao(util.getAppVersion(this), DH.getTelefone()).execute();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, so onOptionsItemSelected receives no
        // items from this activity's own menu.
        return false;
    }
    @Override
    public void onResume(){
        super.onResume();
        // A non-empty Parametros.image means an image was picked earlier (see the
        // REQ_CODE_PICK_IMAGE branch), and displayView is called with position 6 when the activity
        // returns to the foreground.
        if( Parametros.image!= null && !Parametros.image.equals("") ){
            displayView(6);
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Positions 0 to 4 each map to a fragment and a toolbar title; for any other position fragment
     * stays null, and replaceFragment then leaves both the screen and the title unchanged.
     */
    private void displayView(int position) {
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        switch (position) {
            case 0:
                fragment = new InicialFragment();
                title = getString(R.string.app_name);
                break;
            case 1:
                fragment = new gruposFragment();
                title = getString(R.string.nav_item_grupos);
                break;
            case 2:
                fragment = new HiCard();
                title = getString(R.string.nav_item_hicards);
                break;
            case 3:
                fragment = new HiScanFragment ();
                title = getString(R.string.nav_item_hiscan);
                break;
            case 4:
                fragment = new TransmissionListFragment ();
                title = getString(R.string.nav_item_list_transmission);
                break;
            default:
                break;
        }

        replaceFragment(fragment, title);
    }
    /**
     * AtualizaPosicaoService is simply started. ProcurarAmigosService is stopped first when
     * already running, so the startService that follows creates it afresh instead of only
     * delivering another start command to the running instance.
     */
    public void startService() {
        startService(new Intent(getBaseContext(), AtualizaPosicaoService.class));
        if(isMyServiceRunning(ProcurarAmigosService.class))
            stopService(new Intent(getBaseContext(), ProcurarAmigosService.class));
        startService(new Intent(getBaseContext(), ProcurarAmigosService.class));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent my_data) {
        try {
            // The intent's data is checked for null but not read: the image is decoded from the
            // fixed path URLs.DEFAULT_PATH + Parametros.TEMP_PHOTO_FILE. It is shown in the shared
            // Parametros.imageView, and its path is kept in Parametros.image and in the "Hiup"
            // preferences under "Foto".
            if (requestCode == Parametros.REQ_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
                if (my_data != null) {
                    String path = URLs.DEFAULT_PATH;
                    String photoPath = path + Parametros.TEMP_PHOTO_FILE;

                    Bitmap obj = BitmapFactory.decodeFile(photoPath);
                    Parametros.imageView.setImageBitmap(obj);
                    Parametros.image = photoPath;
                    SharedPreferences sharedpreferences = getSharedPreferences("Hiup", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("Foto", photoPath);
                    editor.commit();

                }
            } else if (requestCode == 999) {
                if (resultCode == RESULT_OK) {
                    // getTempFile is called for the same file the crop picker wrote, so it can be
                    // deleted once the copy succeeds.
                    File tempFile = getTempFile();
                    String photoPath = Environment.getExternalStorageDirectory() +"/"+ TEMP_PHOTO_FILE;

                    File wallpaperDirectory = new File( URLs.Wallpaper_PATH );
                    // The wallpaper folder is created if absent; the copy keeps the temp file's
                    // name, so each new wallpaper replaces the previous one, whose old copy is
                    // deleted first.
                    wallpaperDirectory.mkdirs();
                    File file = new File( photoPath );
                    File destino = new File( URLs.Wallpaper_PATH  + file.getName());
                    try {
                        if (destino.exists())
                            destino.delete();

                        copy(file, destino);
                        // Only the file name is recorded in the database; the folder is
                        // URLs.Wallpaper_PATH.
                        DH.setWallpaper(destino.getName() );
                        if( tempFile.exists() )
                            tempFile.delete();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }else {

                // Every other request code is treated as a ZXing scan; parseActivityResult returns
                // null for codes that are not its own, and such results are ignored.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,my_data);
                if (scanResult != null) {
                    // Non-numeric scan contents are taken as a card and added as a contact.
                    // Numeric contents are an id looked up through getTwitCode, or a no-connection
                    // toast when offline.
                    if (!util.isInteger(scanResult.getContents())){
                        String hicard = scanResult.getContents();
                        util util = new util();
                        util.addContact(MainActivity.this, hicard);
                    }else{
                        String id = scanResult.getContents();
                        if(util.isConnected(this)){
                            new getTwitCode(this,id).execute();
                        }else{
                            Toast.makeText(this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                        }
                    }

                }

            }
        }catch (Exception e){
            // Any failure in handling a result is only printed; the activity stays open.
            e.printStackTrace();
        }
    }


    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * While external storage is mounted, an empty file is created (createNewFile does nothing if
     * it already exists) so the picker has an output target; an IOException here is ignored.
     * Returns null when storage is not mounted.
     */
    private File getTempFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
            try {
            file.createNewFile();
        } catch (IOException e) {
            }
            return file;
        } else {
            return null;
        }
    }

    public void copy(File src, File dst) throws IOException {
        // Opens the source as a stream and hands it with the destination to util.copy; an
        // IOException from opening the source propagates to the caller.
        util.copy(new FileInputStream(src), dst);
    }

    public void chooseWallpaper() {
        // Both storage permissions must be granted before the picker opens. If either request
        // returns false, the answer arrives with code 200 or 202 in onRequestPermissionsResult,
        // which calls this method again.
        if ( permissionHandler.requestPermission( Manifest.permission.READ_EXTERNAL_STORAGE, 200 )){
            if( permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 202)) { //se as duas permissões forem concedidas, abre a galeria para escolher e recortar a imagem
               Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
               photoPickerIntent.setType("image/*");
               // The picker is asked to crop to a 2:3 aspect and write a JPEG to the temp file's
               // URI; the result returns with code 999.
               photoPickerIntent.putExtra("crop", "true");
               photoPickerIntent.putExtra("aspectX", 2);
               photoPickerIntent.putExtra("aspectY", 3);
               photoPickerIntent.putExtra("output", getTempUri());
               photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

               startActivityForResult(photoPickerIntent, 999);
            }
        }
    }

    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * A null fragment is ignored. Otherwise the container's content is replaced with a slide
     * animation and the toolbar title set. The transaction is not added to the back stack, so Back
     * does not return to the previous fragment.
     */
    public void replaceFragment( Fragment fragment, String title) {

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
            // set the toolbar title
            setTitle(title);
        }
    }

    /**
     * Scans running services for one whose class name equals the given class's full name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if( requestCode == 200 ){ // Trata resultado da permissão de leitura para escolher o papel de parede
                // With read access granted, write access is checked next. The chooser opens only
                // when that returns true, and a denial asks for read access again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionHandler.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 202))
                        chooseWallpaper();
                } else permissionHandler.requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 200);
            }
            else if( requestCode == 202 ){
                // Same as code 200 with the two permissions swapped; a denial re-requests read
                // access under code 202.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionHandler.requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 200))
                        chooseWallpaper();
                } else permissionHandler.requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 202);
            }else if( requestCode == 400 ){
                // Code 400 is the profile screen's location request, so the container is assumed
                // to hold a meuPerfilFragment. A grant sets its static enviar flag and calls
                // update. A denial clears the flag and asks again.
                meuPerfilFragment fragment = (meuPerfilFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("Permissão conssedida");
                    meuPerfilFragment.enviar = true;
                    fragment.update();
                }else{
                    meuPerfilFragment.enviar = false;
                    System.out.println("Permissão negada");
                    permissionHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 400);
                }
            }
            else if( requestCode == 100 || requestCode == 102 ){
                // The profile photo's storage requests (meuPerfilFragment.SelecionarImagem) go on
                // to the fragment, which opens the gallery once both are granted.
                getSupportFragmentManager().findFragmentById(R.id.container_body).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            else if( requestCode == 1001){
                // Codes 1001 and 2001 pair camera and contacts access for the HiCard scanner. Each
                // grant checks the other permission and launches the scanner only when that
                // returns true; a denial shows a toast.
                HiCard fragment = (HiCard) getSupportFragmentManager().findFragmentById(R.id.container_body);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionHandler.requestPermission(android.Manifest.permission.READ_CONTACTS, 2001))
                        fragment.launchIntegrator();
                } else{
                    Toast.makeText(this, "Permissão negada!", Toast.LENGTH_LONG).show();
                }
            }else if( requestCode == 2001){
                HiCard fragment = (HiCard) getSupportFragmentManager().findFragmentById(R.id.container_body);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionHandler.requestPermission(android.Manifest.permission.CAMERA, 1001))
                        fragment.launchIntegrator();
                } else{
                    Toast.makeText(this, "Permissão negada!", Toast.LENGTH_LONG).show();
                }
            }else if ( requestCode == 981 ){
                // Read access under code 981 is asked for again after each denial; a grant needs
                // no further step here.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 981);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
