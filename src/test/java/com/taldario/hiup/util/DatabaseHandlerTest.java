package com.taldario.hiup.util;

import static org.junit.Assert.*;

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
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            DH.addMensagem("222", "111", "2020-01-15 10:00:00", "oi", "Ana", "T");
            DH.addMensagem("111", "222", "2020-01-15 10:05:00", "olá", "Bia", "T");
            DH.addMensagem("222", "111", "2020-03-02 08:00:00", "tchau", "Ana", "T");
            DH.addMensagemGrupo("7", "oi", "111", "2020-03-02 08:00:00", "Ana", "T");

            List<String> linhas = new ArrayList<String>();
            for (classMensagem m : DH.getMensagens("222"))
                linhas.add(m.getTipo().equals("pula") ? m.getDtA() : m.getCont());
            assertEquals(Arrays.asList("15 de Janeiro de 2020", "oi", "olá", "02 de Março de 2020", "tchau"), linhas);
            assertEquals("02 de Março de 2020", DH.getMensagensGrupo("7").get(0).getDtA());
        } finally {
            Locale.setDefault(antes);
        }
    }

    @Test
    public void conversaAdicionadaUmaVezEDepoisAtualizada() {
        DH.addConversa("Ana", "111", "a.jpg", "2020-01-15 10:00:00");
        DH.addConversa("Ana", "111", "a.jpg", "2020-01-15 10:00:00");
        DH.updateConversa("2020-01-16 09:00:00", "111");

        List<classConversa> conversas = DH.getConversas();
        assertEquals(1, conversas.size());
        assertEquals("2020-01-16 09:00:00", conversas.get(0).getData());
    }

    @Test
    public void grupoComIntegrantesAdminEIntegranteRemovido() {
        DH.addGrupos("Amigos", "g.jpg", "7", "111");
        DH.addIntegrantes("Ana", "a.jpg", "7", "111");
        DH.addIntegrantes("Bia", "b.jpg", "7", "222");
        DH.addIntegrantes("Bia", "b.jpg", "7", "222");
        assertEquals("111", DH.getGrupoAdmin("7"));
        assertEquals(2, DH.numIntegrante("7"));

        DH.deletaIntegrantes("222", "7");
        assertFalse(DH.verificaIntegrante("222", "7"));
        assertTrue(DH.verificaIntegrante("111", "7"));
    }

    @Test
    public void listaDeTransmissaoDevolveOsDestinatarios() {
        DH.addTransmissao("[111, 222]", "Lista");
        assertEquals(Arrays.asList("111", "222"), DH.getTransmissoes().get(0).getDestinatarios());
    }

    @Test
    public void papelDeParedeDoContatoTrocadoFicaOSegundo() {
        DH.AlteraWallpaper("a.jpg", "111");
        DH.AlteraWallpaper("b.jpg", "111");
        assertEquals("b.jpg", DH.getWallpaper("111"));
    }
}
