/*
 * Profile settings screen: it fills its form fields and spinners from the values stored in
 * DatabaseHandler, and writes spinner choices (wallpaper, scan interval, radius) back at once as
 * the user changes them. Colour swatches store a theme and restart MainActivity. The update button
 * validates the form and starts UploadFileToServer. Picking an image goes through storage
 * permission requests, and onRequestPermissionsResult resumes the flow after the user answers.
 * State is shared with other code through static Parametros fields: the image path, the image
 * view, the temp file name and the request code.
 */
package com.taldario.hiup.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.mylibrary.Tools.PermissionHandler;
import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class meuPerfilFragment extends Fragment{

    /**
     * Used both as the permission request code for READ_EXTERNAL_STORAGE and as the activity
     * request code for the picker, so onRequestPermissionsResult and the picker result share the
     * value 100.
     */
    private final static int REQ_CODE_PICK_IMAGE = 100;
    private final static int REQ_CODE_PICK_WALLPAPER = 999;

    Button atualizar;
    ImageButton img;
    /**
     * Stays empty; onCreateView copies it into Parametros.image after reading that field, so any
     * pending image path is shown once and then cleared.
     */
    private String imagepath = "";
    EditText txtNome;
    EditText txtLema;
    EditText txtEmail;
    EditText txtEmpresa;
    EditText txtProfissao;
    Spinner localizar;
    DatabaseHandler DH;
    ImageLoaderConfiguration config;
    DisplayImageOptions defaultOptions;
    ImageLoader loader;
    /**
     * Static, so it outlives this fragment instance; update() sets it to whether the chosen
     * location mode may be sent.
     */
    public static boolean enviar = false;
    /**
     * Snapshot of the form taken by update() just before validation and upload.
     */
    String Nome,Lema,Email,Empresa,Profissao,Localizar;
    Spinner wallpaper;
    Spinner raio;
    Spinner intervalo;
    PermissionHandler permissionHandler;
    /**
     * Name of the file in URLs.DEFAULT_PATH that receives the cropped picker output; also
     * published to Parametros.TEMP_PHOTO_FILE.
     */
    private String TEMP_PHOTO_FILE = "meu_perfil.jpg";
    private String TEMP_PHOTO_FILE_WALLPAPER = "wallPaper";

    // Ignores the first selection event fired when the wallpaper spinner is initialised
    boolean click = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected below would not be
        // called for this fragment.
        setHasOptionsMenu(true);
        // colorClick sets this to the fragment name before restarting the activity; creating the
        // fragment clears it again.
        Parametros.Fragment="";

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meu_perfil, container,false);
        // Cached in memory and on disk, with the user icon shown while loading and for an empty
        // URL, and a 500 ms fade-in.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .displayer(new FadeInBitmapDisplayer(500)).build();

        config = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(defaultOptions).build();
        loader = ImageLoader.getInstance();
        loader.init(config);
        permissionHandler = new PermissionHandler(getActivity());

        DH = new DatabaseHandler(getActivity());
        txtNome = (EditText)rootView.findViewById(R.id.meuNome);
        txtLema = (EditText)rootView.findViewById(R.id.lema);
        txtEmail = (EditText)rootView.findViewById(R.id.email);
        txtEmpresa = (EditText)rootView.findViewById(R.id.empresa);
        txtProfissao = (EditText)rootView.findViewById(R.id.profissao);
        localizar= (Spinner)rootView.findViewById(R.id.privacidade);
        atualizar = (Button)rootView.findViewById(R.id.atualizar);
        img = (ImageButton)rootView.findViewById(R.id.minhaImagem);
        wallpaper = (Spinner)rootView.findViewById(R.id.wallpaper);
        intervalo = (Spinner)rootView.findViewById(R.id.intervalo);
        raio = (Spinner)rootView.findViewById(R.id.raio);


        txtNome.setText(DH.getUserNome());
        txtLema.setText(DH.getLema());
        txtEmail.setText(DH.getEmail());
        txtEmpresa.setText(DH.getEmpresa());
        txtProfissao.setText(DH.getProfissao());

        // Stored value "Padrao" maps to entry 0 and any other value to entry 1. The listener
        // attached below treats the first selection callback it receives as this initial value.
        if(DH.getWallpaper().equals("Padrao")){
            wallpaper.setSelection(0);
        }
        else{
            wallpaper.setSelection(1);
        }
        wallpaper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entry 1 opens the wallpaper chooser only when both storage permission requests
                // return true; any other entry resets the stored wallpaper through
                // DH.setWallpaper().
                if(click){
                    if(position==1){
                if(permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,700)){
                    if(permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,800)){
                        chooseWallpaper();
                    }
                }
                    }
                else {
                    DH.setWallpaper();
                    }
                }
                click = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the permission or picker setup is printed and swallowed, so a
                // failed tap leaves the screen unchanged.
                try {
                    SelecionarImagem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // "S" selects entry 1, "A" entry 2, and anything else entry 0, mirroring the letters
        // update() derives from the selected text.
        if(DH.getPrivacidade().equals("S")){
            localizar.setSelection(1);
        }
        else if(DH.getPrivacidade().equals("A")) {
            localizar.setSelection(2);
        }
        else{
            localizar.setSelection(0);
        }


        // A non-empty local path in Parametros.image is decoded from disk; otherwise the stored
        // profile image URL is loaded through the image loader.
        if(Parametros.image!=null && !Parametros.image.equals("")){
            Bitmap bitmap = BitmapFactory.decodeFile(Parametros.image);
            img.setImageBitmap(bitmap);

        }
        else{
            loader.displayImage(DH.getimgPerfil(), img, defaultOptions);
        }


        // Published for code outside this fragment, which receives the picker result because the
        // picker is started from the activity.
        Parametros.imageView=img;
        Parametros.TEMP_PHOTO_FILE=TEMP_PHOTO_FILE;
        Parametros.REQ_CODE_PICK_IMAGE=REQ_CODE_PICK_IMAGE;
        Parametros.image=imagepath;
        atualizar.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));

        atualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        ImageButton red = (ImageButton)rootView.findViewById(R.id.red);
        ImageButton aqua = (ImageButton)rootView.findViewById(R.id.aqua);
        ImageButton rosa = (ImageButton)rootView.findViewById(R.id.pink);
        ImageButton blue = (ImageButton)rootView.findViewById(R.id.blue);
        ImageButton green = (ImageButton)rootView.findViewById(R.id.green);
        ImageButton yellow = (ImageButton)rootView.findViewById(R.id.yellow);
        ImageButton black = (ImageButton)rootView.findViewById(R.id.black);
        ImageButton indigo = (ImageButton)rootView.findViewById(R.id.indigo);
        ImageButton purple = (ImageButton)rootView.findViewById(R.id.purple);


        // All nine swatches share one listener, which reads the colour name from each button's
        // tag.
        red.setOnClickListener(colorClick);
        aqua.setOnClickListener(colorClick);
        rosa.setOnClickListener(colorClick);
        blue.setOnClickListener(colorClick);
        green.setOnClickListener(colorClick);
        yellow.setOnClickListener(colorClick);
        black.setOnClickListener(colorClick);
        indigo.setOnClickListener(colorClick);
        purple.setOnClickListener(colorClick);

        intervalo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The local String intervalo declared below shadows the Spinner field of the same
                // name only inside that branch.
                String selected = (String)intervalo.getSelectedItem();
                String[] intervalos = getResources().getStringArray(R.array.intervalo);
                // Entry 0 clears both the scan time and the radius. Entries containing "minutos"
                // store the number. Other entries only disable the radius spinner, and the stored
                // scan time is kept.
                if(!selected.equals(intervalos[0])){
                    if(selected.contains("minutos")) {


                        // Example: "A cada 15 minutos" becomes "A cada 15 " after the first
                        // replace, " 15 " after the second, and "15" after trim.
                        String intervalo = selected.replace("minutos", "").replace("A cada", "").trim();
                        DH.updateScanTime(intervalo);
                        // An entry without "minutos" may have disabled the radius spinner below.
                        raio.setEnabled(true);

                        // With no radius chosen yet, selecting radius entry 1 fires the radius
                        // listener, which stores that radius.
                        if(raio.getSelectedItemPosition()==0) raio.setSelection(1);


                        return;
                    }
                    else{
                        raio.setActivated(false);
                        raio.setEnabled(false);
                    }
                }
                else{
                    DH.updateRaio(null);
                    DH.updateScanTime(null);

                    // Moving the radius back to entry 0 makes the radius listener store null as
                    // well.
                    raio.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no interval selected, radius cannot be chosen.
                raio.setActivated(false);
                raio.setEnabled(false);
            }
        });

        raio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = (String)raio.getSelectedItem();
                String[] raios = getResources().getStringArray(R.array.raio);
                // Entry 0 clears the stored radius; any other entry is stored without its unit,
                // e.g. "5 km" becomes "5".
                if(!selected.equals(raios[0])) {
                    selected = selected.replace("km","").trim();
                    DH.updateRaio(selected);
                }
                else{
                    DH.updateRaio(null);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Run after the listeners are attached, so the restored selections reach those listeners
        // and are written back to DH with the same values.
        getSelectedScanTime();
        getSelectedRaio();

        return rootView;
    }
    /**
     * Stores the tapped colour, then starts a fresh MainActivity and finishes the current one, so
     * the screen is rebuilt after the theme change.
     */
    public View.OnClickListener colorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Parametros.Fragment = "meuPerfilFragment";
            String color = (String)v.getTag();
            DH.updateTheme(color);
            Intent i = new Intent(getActivity(), MainActivity.class);
            startActivity(i);
            getActivity().finish();
        }
    };
    /**
     * Maps the location choice to "N", "A" or "S". Only "N" allows sending without asking for
     * ACCESS_FINE_LOCATION; for "A" and "S", enviar follows the permission request result. The
     * upload then requires a connection, a profile image (a pending local path or a stored URL),
     * and a non-empty name and email. When enviar is false, nothing is sent and no message is
     * shown.
     */
    public void update(){

        Nome =txtNome.getText().toString();
        Lema = txtLema.getText().toString();
        Email = txtEmail.getText().toString();
        Empresa = txtEmpresa.getText().toString();
        Profissao = txtProfissao.getText().toString();
        Localizar = (String)localizar.getSelectedItem();

        if(Localizar.equals("Não Permitir")) {
            enviar = true;
            Localizar = "N";
        }
        else if(Localizar.equals("Permitir para amigos")) {
            Localizar = "A";
            if (permissionHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 400)) {
                enviar = true;
            }
            else{
                enviar = false;
            }
        }
        else {
            Localizar = "S";
            if (permissionHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 400)) {
                enviar = true;
            }
            else{
                enviar = false;
            }
        }

        if(util.isConnected(getActivity())) {
           // Proceeds unless both the pending local image path and the stored image URL are empty
           // or null.
           if (!(Parametros.image.length()<=0 && (DH.getimgPerfil()==null || DH.getimgPerfil().length()<=0))) {
                if (Nome.length() <= 0) {
                    Toast.makeText(getActivity(), "Digite o nome do perfil!", Toast.LENGTH_LONG).show();
                } else if (Email.length() <= 0) {
                    Toast.makeText(getActivity(), "Digite o email!", Toast.LENGTH_LONG).show();
                } else {
                    if(util.isConnected(getActivity())){
                        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("Hiup", Context.MODE_PRIVATE);
                        if(enviar) {
                            // The photo path comes from the "Foto" key of the "Hiup" preferences,
                            // defaulting to an empty string.
                            new UploadFileToServer(sharedpreferences.getString("Foto", ""), getActivity(), Nome, Empresa, Profissao, Localizar,Lema,Email).execute();
                        }
                    }
                else{
                        Toast.makeText(getActivity(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else{
                Toast.makeText(getActivity(), "Selecione uma imagem de perfil!", Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(getActivity(),getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Asks for READ (code 100) and then WRITE (code 102) storage permission. The picker opens only
     * when both calls return true; otherwise onRequestPermissionsResult retries after the user
     * answers.
     */
    public void SelecionarImagem(){
        if (permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQ_CODE_PICK_IMAGE)){
            if (permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,102)){
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                // Extras ask the picker to crop to a 1:1 square and write a JPEG into the temp
                // file, instead of returning the image in the result.
                photoPickerIntent.putExtra("crop", "true");
                photoPickerIntent.putExtra("aspectX", 1);
                photoPickerIntent.putExtra("aspectY", 1);
                photoPickerIntent.putExtra("output", getTempUri());
                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // Started from the activity rather than the fragment, so the result is delivered
                // to the activity's onActivityResult.
                getActivity().startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
            }
        }
    }

    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * createNewFile leaves an existing file untouched. An IOException is printed and the File is
     * still returned, so the picker may be given a path that does not exist.
     */
    private File getTempFile() {
        File file = new File(URLs.DEFAULT_PATH,TEMP_PHOTO_FILE);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    @Override
    public  void  onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflates with the activity's inflater rather than the one passed in; both load the same
        // menu resource.
        getActivity().getMenuInflater().inflate(R.menu.menu_perfil, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.alterar_senha) {

            util u = new util();
            u.AlterarSenha(getActivity());
        }
        else if(id == R.id.locker){
            util u = new util();
            u.DefinirLocker(getActivity());
        }

        // The superclass result is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);

    }

    public void chooseWallpaper(){
        // Assumes the host is MainActivity; any other host throws ClassCastException here.
        MainActivity ma = (MainActivity)getActivity();
        ma.chooseWallpaper();
    }
    public void copy(File src, File dst) throws IOException {
        // Delegates to util.copy with a new stream opened on src; a missing src throws
        // FileNotFoundException, which is an IOException.
        util.copy(new FileInputStream(src), dst);
    }

    /**
     * Entries are stripped the same way the interval listener stores them, so a stored "15"
     * matches "A cada 15 minutos". With no match the current selection is kept; a null value
     * selects entry 0.
     */
    public void getSelectedScanTime(){
        String scanTime = DH.getScanTime();
        if(scanTime!=null){
            String[] intervalos = getResources().getStringArray(R.array.intervalo);
            for (int i = 0; i <= intervalos.length-1; i++) {
                String current = intervalos[i].replace("minutos","").replace("A cada","").trim();
                if(current.equals(scanTime)){
                    intervalo.setSelection(i);
                    break;
                }
            }
        }
        else{
            intervalo.setSelection(0);
        }
    }

    /**
     * Matches the stored radius against entries with "km" removed, e.g. "5 km" matches "5". With
     * no match the selection is left as is; null selects entry 0.
     */
    public void getSelectedRaio(){
        String Raio = DH.getRaio();
        if(Raio!=null){
            String[] raios = getResources().getStringArray(R.array.raio);
            for (int i = 0; i <= raios.length-1; i++) {
                String current = raios[i].replace("km","").trim();
                if(current.equals(Raio)){
                    raio.setSelection(i);
                    break;
                }
            }
        }
        else{
            raio.setSelection(0);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        try{
            // A READ grant moves on to the WRITE check and reopens the picker once it returns
            // true; a denial asks for READ again.
            if(requestCode==REQ_CODE_PICK_IMAGE){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,102)){
                        SelecionarImagem();
                    }
                } else {
                    permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,REQ_CODE_PICK_IMAGE);
                }
            }
            else if(requestCode==102){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,REQ_CODE_PICK_IMAGE)){
                        SelecionarImagem();
                    }
                } else {
                    permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,102);
                }
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
