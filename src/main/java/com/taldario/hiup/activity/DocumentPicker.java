/*
 * Browses the file system from INICIO with a list view. abrir rebuilds two parallel lists:
 * arquivos holds the File objects and nomes holds the labels the adapter shows. The two must stay
 * index-aligned, because a tap's position is used to index arquivos. A tap on a folder calls abrir
 * again and a tap on a file finishes with its path. Back climbs through the ".." entry at index 0
 * or cancels, and the Up arrow always cancels.
 */
package com.taldario.hiup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.hiup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of the storage, starting at /sdcard: a tap on a folder opens it, ".." goes up,
 * and a tap on a file returns RESULT_OK with its absolute path in the "result" extra.
 */
public class DocumentPicker extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Root of the browser: abrir shows no ".." here, and Back from here cancels.
     */
    public static final String INICIO = "/sdcard";

    private File pasta;
    /**
     * Same size and order as nomes; row i of the list is arquivos.get(i).
     */
    private List<File> arquivos = new ArrayList<>();
    /**
     * Backing list of the adapter; it is changed in place, and each rebuild ends with
     * notifyDataSetChanged.
     */
    private List<String> nomes = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView caminho;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Selecionar documento");

        caminho = (TextView) findViewById(R.id.caminho);
        status = (TextView) findViewById(R.id.status);
        ListView lista = (ListView) findViewById(R.id.lista);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomes);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(this);

        abrir(new File(INICIO));
    }

    /**
     * Shows the content of a folder: ".." first (except at /sdcard), then folders, then files, each
     * group in name order.
     */
    private void abrir(File novaPasta) {
        pasta = novaPasta;
        arquivos.clear();
        nomes.clear();
        // Below the root, index 0 is always the parent folder, which onBackPressed relies on.
        if (!pasta.getAbsolutePath().equals(new File(INICIO).getAbsolutePath())) {
            arquivos.add(pasta.getParentFile());
            nomes.add("..");
        }
        // listFiles returns null when the folder cannot be read, which leaves at most the ".."
        // entry and makes the status view appear.
        File[] conteudo = pasta.listFiles();
        if (conteudo != null) {
            // File.compareTo compares path names, which is case-sensitive on Unix, so for example
            // "B" sorts before "a".
            Arrays.sort(conteudo);
            for (File f : conteudo) {
                // Two passes over the sorted array keep folders ahead of files; entries that are
                // neither a folder nor a file are skipped.
                if (f.isDirectory()) {
                    arquivos.add(f);
                    nomes.add(f.getName() + "/");
                }
            }
            for (File f : conteudo) {
                if (f.isFile()) {
                    arquivos.add(f);
                    nomes.add(f.getName());
                }
            }
        }
        caminho.setText(pasta.getAbsolutePath());
        // Shown when there is nothing to pick, and a lone ".." also counts as nothing to pick.
        status.setVisibility(nomes.isEmpty() || (nomes.size() == 1 && nomes.get(0).equals("..")) ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File escolhido = arquivos.get(position);
        // ".." is a folder too, so tapping it goes up through abrir.
        if (escolhido.isDirectory()) {
            abrir(escolhido);
        } else {
            Intent resultado = new Intent();
            resultado.putExtra("result", escolhido.getAbsolutePath());
            setResult(RESULT_OK, resultado);
            finish();
        }
    }

    /**
     * Back goes up one folder; at /sdcard it closes the picker without a result.
     */
    @Override
    public void onBackPressed() {
        // The isEmpty check covers an empty root folder, where index 0 does not exist.
        if (!nomes.isEmpty() && nomes.get(0).equals("..")) {
            abrir(arquivos.get(0));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
