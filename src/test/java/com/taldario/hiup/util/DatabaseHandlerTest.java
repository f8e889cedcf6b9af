/*
 * Robolectric tests of DatabaseHandler, the local SQLite store, each run against the application's
 * database through one handler per test instance. They cover message lists with day dividers, read
 * marking, conversations, groups and members, broadcast lists, per-contact wallpapers, and opening
 * databases with older schemas written by bancoDaVersao().
 */
package com.taldario.hiup.util;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.classMensagem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final DatabaseHandler DH = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void mensagensEmOrdemComDivisorNomeadoPeloDiaDaMensagem() {
        Locale antes = Locale.getDefault();
        // Divider labels use Portuguese month names, so the default locale is set to pt-BR and
        // restored in finally for later tests.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            // Messages sent either way between 111 and 222 all belong to conversation 222.
            DH.addMensagem("222", "111", "2020-01-15 10:00:00", "oi", "Ana", "T");
            DH.addMensagem("111", "222", "2020-01-15 10:05:00", "olá", "Bia", "T");
            DH.addMensagem("222", "111", "2020-03-02 08:00:00", "tchau", "Ana", "T");
            DH.addMensagemGrupo("7", "oi", "111", "2020-03-02 08:00:00", "Ana", "T");

            List<String> linhas = new ArrayList<String>();
            for (classMensagem m : DH.getMensagens("222"))
                linhas.add(m.getTipo().equals("pula") ? m.getDtA() : m.getCont());
            // Three messages on two days give five rows: a divider before the first message of
            // each day, in date order.
            assertEquals(Arrays.asList("15 de Janeiro de 2020", "oi", "olá", "02 de Março de 2020", "tchau"), linhas);
            // A group's first row is also a divider, named for its message's day.
            assertEquals("02 de Março de 2020", DH.getMensagensGrupo("7").get(0).getDtA());
        } finally {
            Locale.setDefault(antes);
        }
    }

    @Test
    public void marcarConversaLidaMantemNomeEConteudoDeCadaMensagem() {
        DH.addMensagem("111", "222", "2020-01-15 10:00:00", "oi", "Bia", "T");
        // Both messages share one timestamp and differ only in text and sender name, so a read
        // update that mixed rows would show here.
        DH.addMensagem("111", "222", "2020-01-15 10:00:00", "tudo bem?", "Bia Lima", "T");
        DH.AtualizaStatus("222");

        List<classMensagem> mensagens = DH.getMensagens("222");
        // Index 0 is the day divider, so the two messages sit at 1 and 2.
        assertEquals("oi Bia", mensagens.get(1).getCont() + " " + mensagens.get(1).getNome());
        assertEquals("tudo bem? Bia Lima", mensagens.get(2).getCont() + " " + mensagens.get(2).getNome());
        assertTrue(DH.getMsgNaoVista("222").isEmpty());
    }

    @Test
    public void conversaAdicionadaUmaVezEDepoisAtualizada() {
        DH.addConversa("Ana", "111", "a.jpg", "2020-01-15 10:00:00");
        // The second identical add must not create a second row; the update then replaces the
        // date.
        DH.addConversa("Ana", "111", "a.jpg", "2020-01-15 10:00:00");
        DH.updateConversa("2020-01-16 09:00:00", "111");

        List<classConversa> conversas = DH.getConversas();
        assertEquals(1, conversas.size());
        assertEquals("2020-01-16 09:00:00", conversas.get(0).getData());
    }

    @Test
    public void grupoComIntegrantesAdminEIntegranteRemovido() {
        // The last argument, 111, is returned as the group's admin.
        DH.addGrupos("Amigos", "g.jpg", "7", "111");
        DH.addIntegrantes("Ana", "a.jpg", "7", "111");
        DH.addIntegrantes("Bia", "b.jpg", "7", "222");
        // Adding the same member twice still counts once, so the group has two members.
        DH.addIntegrantes("Bia", "b.jpg", "7", "222");
        assertEquals("111", DH.getGrupoAdmin("7"));
        assertEquals(2, DH.numIntegrante("7"));

        // Deleting 222 leaves 111 in the group.
        DH.deletaIntegrantes("222", "7");
        assertFalse(DH.verificaIntegrante("222", "7"));
        assertTrue(DH.verificaIntegrante("111", "7"));
    }

    @Test
    public void listaDeTransmissaoDevolveOsDestinatarios() {
        // Recipients are passed as one bracketed string and come back as a list of numbers.
        DH.addTransmissao("[111, 222]", "Lista");
        assertEquals(Arrays.asList("111", "222"), DH.getTransmissoes().get(0).getDestinatarios());
    }

    /** A where_are_you.db left by an older version: login and conversa as it made them, with one user. */
    private static void bancoDaVersao(int versao) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("where_are_you.db", 0, null);
        // Only login and conversa exist at version 1; later versions add the columns and tables
        // below in the same order.
        db.execSQL("CREATE TABLE login(telefone TEXT PRIMARY KEY, nome TEXT, foto MEDIUMTEXT, status VARCHAR(1), wallpaper TEXT,"
                + " Privacidade VARCHAR(1), lema VARCHAR(100), email VARCHAR(100), profissao VARCHAR(100), trabalho VARCHAR(100), regid TEXT)");
        db.execSQL("CREATE TABLE conversa(telefone TEXT PRIMARY KEY, nome TEXT, foto MEDIUMTEXT)");
        if (versao >= 2) {
            db.execSQL("ALTER TABLE conversa ADD Data_Hora TEXT");
            db.execSQL("ALTER TABLE login ADD hicard TEXT");
            db.execSQL("CREATE TABLE wallpaper(amigo TEXT, wallpaper MEDIUMTEXT, primary key(amigo, wallpaper))");
            db.execSQL("ALTER TABLE login ADD tema TEXT");
        }
        if (versao >= 3)
            for (String coluna : new String[]{"locker", "scan_time", "raio"})
                db.execSQL("ALTER TABLE login ADD " + coluna + " TEXT");
        db.execSQL("INSERT INTO login(telefone, nome) VALUES ('111', 'Ana')");
        // The version stored in the file is where the upgrade starts when DatabaseHandler opens
        // it.
        db.setVersion(versao);
        db.close();
    }

    @Test
    public void bancoDasVersoes1a3AtualizadoParaA4() {
        for (int versao = 1; versao <= 3; versao++) {
            // Each version starts from a fresh file so no table from the previous pass is reused.
            RuntimeEnvironment.getApplication().deleteDatabase("where_are_you.db");
            bancoDaVersao(versao);
            DatabaseHandler antigo = new DatabaseHandler(RuntimeEnvironment.getApplication());
            antigo.updateScanTime("5");
            antigo.addTransmissao("[111, 222]", "Lista");
            // Version 1 and 2 files have no scan_time column, so reading "5" back, next to the
            // existing user's phone, shows the column was added on opening.
            assertEquals("111 5", antigo.getTelefone() + " " + antigo.getScanTime());
            assertEquals(1, antigo.getTransmissoes().size());
        }
    }

    @Test
    public void papelDeParedeDoContatoTrocadoFicaOSegundo() {
        DH.AlteraWallpaper("a.jpg", "111");
        // A second wallpaper for the same contact replaces the first.
        DH.AlteraWallpaper("b.jpg", "111");
        assertEquals("b.jpg", DH.getWallpaper("111"));
    }
}
