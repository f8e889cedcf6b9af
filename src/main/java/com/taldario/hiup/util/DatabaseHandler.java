/*
 * Keeps the app's local SQLite store: one login row with the device user's own profile and
 * settings, plus friends, one-to-one conversations and their messages, groups with members and
 * messages, per-friend wallpapers and saved broadcast lists. As a SQLiteOpenHelper subclass,
 * onCreate builds the current schema on a fresh install and onUpgrade moves existing files forward
 * one version step at a time. Most methods get the helper's database, run one query or write, and
 * close it before returning. Several methods first call getTelefone() to learn the user's own
 * phone and use it to filter or label rows. Many readers map rows to classConversa, classMensagem
 * or Transmissao by column position, so the column order in the CREATE statements is part of what
 * they rely on.
 */
package com.taldario.hiup.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.taldario.hiup.model.Transmissao;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.classMensagem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * SQLiteOpenHelper caches one database object, so the getReadableDatabase and getWritableDatabase
 * calls in these methods return the same connection. A close in one method ends it for the others
 * until the next get call reopens it.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 4;
 
    // Database Name
    private static final String DATABASE_NAME = "where_are_you.db";
 
    // Login table name
    private static final String TABLE_LOGIN = "login";
    
    /**
     * Table of saved broadcast lists (Transmissao). Each row holds a whole recipient list as one
     * text value, a name and a time stamp.
     */
    private static final String TABLE_TRANSMISSOES ="encaminhamentos";
  
    // Login Table Columns names
    private static final String KEY_FOTO = "foto";
    /**
     * These column-name constants are shared between tables: nome, foto and telefone, for example,
     * appear in login, conversa, amigos and integrante. Renaming one changes every table that uses
     * it.
     */
    private static final String KEY_NOME = "nome";       
    private static final String KEY_TELEFONE = "telefone";
    private static final String KEY_STATUS = "status";  
    private static final String KEY_WALLPAPER = "wallpaper";
    private static final String KEY_PROFISSAO="profissao";
    private static final String KEY_TRABALHO="trabalho";
    private static final String KEY_EMAIL="email";
    private static final String KEY_LEMA="lema";
    private static final String KEY_REG_ID = "regid";
    private static final String KEY_HICARD = "hicard";
    /**
     * Theme column. Rows carried through the version 3 upgrade step get 'Black' here; fresh
     * installs leave it null until updateTheme writes it.
     */
    private static final String KEY_THEME = "tema";
    private static final String KEY_LOCKER = "locker";
    private static final String KEY_SCAN_TIME = "scan_time";
    private static final String KEY_RAIO = "raio";
    
    private static final String TABLE_CONVERSA = "conversa";
    /**
     * Timestamp column shared by conversa, mensagem, mensagemGrupos and encaminhamentos. It is
     * declared TEXT in some tables and datetime in others, and the ORDER BY clauses on it sort by
     * comparing the stored values.
     */
    private static final String KEY_DATA_HORA="Data_Hora";
    
    /**
     * The same "wallpaper" text names both this table and the KEY_WALLPAPER column that login and
     * amigos also carry. This table maps a friend phone (amigo) to that friend's wallpaper.
     */
    private static final String TABLE_WALLPAPER = "wallpaper";
    private static final String KEY_AMIGO = "amigo";
     
    private static final String TABLE_AMIGOS = "amigos";
    
    private static final String TABLE_GRUPOS = "grupo";
    /**
     * Holds the same text as TABLE_GRUPOS, but it is used as the group-id column of
     * mensagemGrupos, not as a table name.
     */
    private static final String KEY_GRUPO = "grupo";   
    private static final String KEY_ADMIN = "admin";
    /**
     * Upper-case ID is the key column of grupo, integrante and encaminhamentos. SQLite matches
     * column names without regard to case, so the 'id=?' filters used elsewhere hit this same
     * column.
     */
    private static final String KEY_ID = "ID";
    
    private static final String TABLE_INTEGRANTES="integrante";
    	
    
    private static final String TABLE_MENSAGENS = "mensagem";
    private static final String KEY_DESTINATARIO="destinatario";
    private static final String KEY_REMETENTE="remetente";
    /**
     * The last-message readers turn the Tipo values I, V, A and D into labels and keep the text
     * for T. The separator items that the chat readers build in memory use 'pula', and this class
     * never stores that value.
     */
    private static final String KEY_TIPO="Tipo";
    private static final String KEY_CONTEUDO="conteudo";
    /**
     * Holds a whole recipient list in one column of encaminhamentos. getTransmissoes rebuilds the
     * list by stripping square brackets and splitting on commas.
     */
    private static final String KEY_DESTINATARIOS="destinatarios";
    
    private static final String TABLE_MENSAGENS_GRUPOS="mensagemGrupos";
    
    Context mContext;
    
    /**
     * Only passes the name and version to SQLiteOpenHelper. The file is created or upgraded
     * lazily, on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);                
        mContext = context;
    }
    
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	    	
        // Login holds the device user's own profile and settings, keyed by phone. In this order,
        // positional readers see telefone at 0, nome 1, foto 2, status 3, wallpaper 4, Privacidade
        // 5, then lema, email, profissao, trabalho, regid, hicard, tema, locker, scan_time, raio.
        String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOGIN + "("
        		+ KEY_TELEFONE + " TEXT PRIMARY KEY,"
        		+ KEY_NOME + " TEXT," + KEY_FOTO + " MEDIUMTEXT," 
        		+ KEY_STATUS + " VARCHAR(1), " + KEY_WALLPAPER + " TEXT,"
        		+ "Privacidade VARCHAR(1),"
        		+ KEY_LEMA + " VARCHAR(100)," + KEY_EMAIL + " VARCHAR(100),"
        		+ KEY_PROFISSAO + " VARCHAR(100)," + KEY_TRABALHO +" VARCHAR(100),"+ KEY_REG_ID
        		+ " TEXT," + KEY_HICARD + " TEXT," + KEY_THEME + " TEXT, "+ KEY_LOCKER +" TEXT,"+ KEY_SCAN_TIME +" TEXT,"
        		+KEY_RAIO +" TEXT )";
        
        // One conversation-list entry per contact phone; the primary key rejects a second row for
        // the same phone. getConversas and VerificaImg read by position: 0 telefone, 1 nome, 2
        // foto, 3 Data_Hora.
        String CREATE_TABLE_CONVERSA = "CREATE TABLE IF NOT EXISTS " + TABLE_CONVERSA 
        		+ "(" + KEY_TELEFONE + " TEXT PRIMARY KEY," + KEY_NOME + " TEXT,"
        		+ KEY_FOTO + " MEDIUMTEXT," + KEY_DATA_HORA +" TEXT )";
        
        // The type is spelled INT, not INTEGER, so SQLite does not make ID a rowid alias and never
        // generates a value for it. addGrupos must therefore supply the ID. foto sits at position
        // 3, which is the position getGrupos reads.
        String CREATE_TABLE_GRUPOS = "CREATE TABLE IF NOT EXISTS " + TABLE_GRUPOS 
        		+ "(ID INT PRIMARY KEY,"+KEY_NOME + " TEXT,"
        		+ KEY_ADMIN + " TEXT,"
        		+ KEY_FOTO + " MEDIUMTEXT)";
        
        // Group membership. The composite key allows one row per (group ID, phone) pair. Positions
        // are 0 telefone, 1 nome, 2 ID, 3 foto.
        String CREATE_INTEGRANTES_GRUPOS = "CREATE TABLE IF NOT EXISTS " + TABLE_INTEGRANTES 
        		+ "(" + KEY_TELEFONE + " TEXT," + KEY_NOME + " TEXT," + KEY_ID + " INTEGER," +
        		KEY_FOTO + " MEDIUMTEXT," +
        		"primary key("+ KEY_ID +"," + KEY_TELEFONE +"))";
        
        // One-to-one messages, with positions 0 destinatario, 1 remetente, 2 Data_Hora, 3
        // conteudo, 4 status, 5 nome, 6 Tipo. The UNIQUE set covers all seven columns, so only
        // exact repeats are rejected. SQLite treats NULLs as distinct in UNIQUE, so a row with any
        // null column never counts as a duplicate.
        String CREATE_TABLE_MENSAGENS = "CREATE TABLE IF NOT EXISTS " + TABLE_MENSAGENS
        		+ "(" + KEY_DESTINATARIO + " TEXT," + KEY_REMETENTE + " TEXT," +
        		KEY_DATA_HORA + " datetime," + KEY_CONTEUDO +" TEXT," + KEY_STATUS + " TEXT,"
        		+ KEY_NOME + " TEXT,"+ KEY_TIPO + " TEXT," 
        		+ "unique (" + KEY_DESTINATARIO + ", " +
        		KEY_DATA_HORA + ", " +KEY_REMETENTE+ ", " + KEY_CONTEUDO +"," + KEY_STATUS + "," 
                + KEY_TIPO +"," + KEY_NOME +"))";
        
        // Group messages, with positions 0 grupo, 1 remetente, 2 Data_Hora, 3 conteudo, 4 nome, 5
        // status, 6 Tipo. nome and status are swapped relative to mensagem, which is why the group
        // readers take the sender name from 4. status is left out of the UNIQUE set, so a repeat
        // delivery with another status is still rejected.
        String CREATE_MENSAGENS_GRUPOS="CREATE TABLE IF NOT EXISTS " + TABLE_MENSAGENS_GRUPOS
        		+ "(" + KEY_GRUPO + " int," + KEY_REMETENTE + " TEXT," + KEY_DATA_HORA + " datetime,"
        		+ KEY_CONTEUDO +" TEXT," + KEY_NOME + " TEXT," + KEY_STATUS + " TEXT,"+ KEY_TIPO + " TEXT," 
        		+ "unique(" + KEY_DATA_HORA + ", "+ KEY_REMETENTE +", "+ KEY_CONTEUDO+ ", "+ KEY_TIPO +"," +KEY_GRUPO +"," +KEY_NOME+"))";
        
        // Friends keyed by phone. getAmigos reads positions 0 telefone, 1 nome and 2 foto; the
        // profile columns are read by name-specific getters.
        String CREATE_TABLE_AMIGOS = "CREATE TABLE IF NOT EXISTS " + TABLE_AMIGOS + "(" + KEY_TELEFONE 
        		+ " TEXT PRIMARY KEY," + KEY_NOME + " TEXT," + KEY_FOTO + " MEDIUMTEXT," 
        		+ KEY_WALLPAPER +" TEXT,"+ KEY_EMAIL +" TEXT,"+ KEY_PROFISSAO +" TEXT,"
                + KEY_LEMA +" TEXT," + KEY_TRABALHO +" TEXT)";
        
        // Per-friend wallpapers. The key spans both columns, so the schema alone would allow
        // several wallpapers for one friend; AlteraWallpaper(wall, num) deletes before inserting
        // to keep one.
        String CREATE_TABLE_WALLPAPERS = "CREATE TABLE IF NOT EXISTS " + TABLE_WALLPAPER 
        		+ "(" + KEY_AMIGO + " TEXT," + KEY_WALLPAPER + " MEDIUMTEXT,"
        		+ "primary key("+ KEY_AMIGO+","+KEY_WALLPAPER+"))";
        
        // Broadcast lists get an AUTOINCREMENT ID, which updateTransmissao and deleteTransmissao
        // use as the handle. The other three columns are NOT NULL, so an insert with a null list
        // or name fails.
        String CREATE_TABLE_TRANSMISSAO = "CREATE TABLE IF NOT EXISTS "+TABLE_TRANSMISSOES+" (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
        		+KEY_DESTINATARIOS +" TEXT NOT NULL,"+ KEY_DATA_HORA +" TEXT NOT NULL," + KEY_NOME +" TEXT NOT NULL)";
        
        // Every statement uses IF NOT EXISTS, so running this over a file that already has some of
        // these tables only adds the missing ones.
        db.execSQL(CREATE_LOGIN_TABLE);
        db.execSQL(CREATE_TABLE_CONVERSA);
        db.execSQL(CREATE_TABLE_MENSAGENS);
        db.execSQL(CREATE_TABLE_AMIGOS);
        db.execSQL(CREATE_TABLE_GRUPOS);
        db.execSQL(CREATE_MENSAGENS_GRUPOS);
        db.execSQL(CREATE_INTEGRANTES_GRUPOS);
        db.execSQL(CREATE_TABLE_WALLPAPERS);
        db.execSQL(CREATE_TABLE_TRANSMISSAO);
    }
     
    /**
     * Applies each version step between the stored version and the new one, in ascending order.
     * For example, oldVersion 1 to newVersion 4 runs the steps for 2, 3 and 4, while 3 to 4 runs
     * only the step for 4. Each ADD COLUMN appears in exactly one step; repeating an ADD for a
     * column that already exists would make SQLite raise an error.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion + 1; version <= newVersion; version++) {

            // Version 2 appends Data_Hora to conversa, so it lands at position 3 as in onCreate.
            // It also adds hicard and tema to login and creates the wallpaper table.
            if(version == 2) {
            	String CREATE_TABLE_WALLPAPERS = "CREATE TABLE IF NOT EXISTS " + TABLE_WALLPAPER 
                		+ "(" + KEY_AMIGO + " TEXT," + KEY_WALLPAPER + " MEDIUMTEXT,"
                		+ "primary key("+ KEY_AMIGO+","+KEY_WALLPAPER+"))";
            	
            	 String upgradeTable = "alter table " +TABLE_CONVERSA+ " add "+KEY_DATA_HORA+" TEXT ";
            	 String upgradeTable2 = "alter table " +TABLE_LOGIN+ " add "+KEY_HICARD+" TEXT ";
            	 db.execSQL(upgradeTable);
            	 db.execSQL(upgradeTable2);
            	 
            	 
                
                 db.execSQL(CREATE_TABLE_WALLPAPERS);
                 
                 String UPDATE_TABLE = "alter table " +TABLE_LOGIN+ " add "+KEY_THEME+" TEXT ";
                 db.execSQL(UPDATE_TABLE); 
            	
            }
            
            if(version == 3) {
                // 'where 1' is always true, so every login row that reached this step gets the
                // Black theme in the tema column added by the version 2 step.
                db.execSQL("update "+TABLE_LOGIN+" set "+KEY_THEME+"='Black' where 1");
                
                // locker, scan_time and raio are appended after tema, matching their order at the
                // end of onCreate's login table.
                String UPDATE_LOCKER = "alter table " +TABLE_LOGIN+ " add "+KEY_LOCKER+" TEXT ";
                db.execSQL(UPDATE_LOCKER);
                
                String UPDATE_SCAN_TIME = "alter table " +TABLE_LOGIN+ " add "+KEY_SCAN_TIME+" TEXT ";
                db.execSQL(UPDATE_SCAN_TIME);
                
                String UPDATE_RAIO = "alter table " +TABLE_LOGIN+ " add "+KEY_RAIO+" TEXT ";
                db.execSQL(UPDATE_RAIO);
           	 	
           }
            
            // Version 4 only adds the broadcast table. Its definition must stay identical to the
            // one in onCreate so that fresh and upgraded installs match.
            if(version == 4) {
            	String CREATE_TABLE_TRANSMISSAO = "CREATE TABLE IF NOT EXISTS "+TABLE_TRANSMISSOES+" (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
		        		+KEY_DESTINATARIOS +" TEXT NOT NULL,"+ KEY_DATA_HORA +" TEXT NOT NULL,"+KEY_NOME+" TEXT NOT NULL)";
		        db.execSQL(CREATE_TABLE_TRANSMISSAO);
            	
            }
            
        }
        

    }
 
     
   
     
    /**
     * Inserts the device user's login row with status '1' and wallpaper 'Padrao'. telefone is the
     * primary key, so a second insert for the same phone is rejected inside insert; its -1 result
     * is dropped.
     */
    public void addUser(String name,String telefone,char Privacidade,String Email,String Trabalho,String Profissao,String Lema,String Foto,String regId,String hicard) { 
    	SQLiteDatabase db = this.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put(KEY_NOME, name); 
        values.put(KEY_TELEFONE, telefone);        
        values.put(KEY_STATUS, "1");
        // Concatenating with "" turns the char into a one-character string, e.g. '1' becomes "1",
        // which fits the VARCHAR(1) column.
        values.put("Privacidade", Privacidade+"");
        values.put(KEY_EMAIL,Email);
        values.put(KEY_TRABALHO,Trabalho);
        values.put(KEY_PROFISSAO, Profissao);
        values.put(KEY_LEMA,Lema);
        values.put(KEY_FOTO, Foto);
        values.put(KEY_REG_ID, regId);
        values.put(KEY_WALLPAPER, "Padrao");
        values.put(KEY_HICARD,hicard);
        // Inserindo linha        
        db.insert(TABLE_LOGIN, null, values); 
        db.close(); // Fechando conexao com o banco de dados        
    }
    
    /**
     * Saves a broadcast list unless a row with the same recipient text and name already exists.
     * The match compares the exact strings, so the same recipients in another order or with other
     * spacing count as a new list. The time stamp comes from util.NOW().
     */
    public void addTransmissao(String destinatarios,String nome){
    	String SQL = "Select * from "+TABLE_TRANSMISSOES +" where "+KEY_DESTINATARIOS +" =? and "+KEY_NOME +"=?";    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	Cursor c = db.rawQuery(SQL, new String[]{String.valueOf(destinatarios),String.valueOf(nome)});
    	
        // moveToFirst is false only when no matching row exists, and that is the case that
        // inserts.
        if(!c.moveToFirst()){
        	SQLiteDatabase db2 = this.getWritableDatabase();
        	ContentValues values = new ContentValues();
        	
        	values.put(KEY_DESTINATARIOS, destinatarios);
        	values.put(KEY_DATA_HORA, util.NOW());
        	values.put(KEY_NOME, nome);
        	
        	 db2.insert(TABLE_TRANSMISSOES, null, values); 
             db2.close(); // Fechando conexao com o banco de dados
        }       
        c.close();
        db.close();
    }
    
    /**
     * Overwrites the recipients and name of the broadcast with this ID and refreshes its time
     * stamp. An unknown ID updates nothing and is not reported.
     */
    public void updateTransmissao(String destinatarios,String nome,String id){    	  
    	  	
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        
        valores.put(KEY_DESTINATARIOS, destinatarios);
        valores.put(KEY_NOME, nome);
        valores.put(KEY_DATA_HORA, util.NOW());
        
        db.update(TABLE_TRANSMISSOES, valores, KEY_ID+" = ? ", new String[]{String.valueOf(id)});
        db.close();
        
    }
    
    
    /**
     * Reads every saved broadcast in the order SQLite returns them and rebuilds each recipient
     * list from its stored text.
     */
    public ArrayList<Transmissao> getTransmissoes() {
    	ArrayList<Transmissao> resp = new ArrayList<Transmissao>();    		
    	
        String SQL = "Select * from "+TABLE_TRANSMISSOES;    	 
       
        SQLiteDatabase db = this.getReadableDatabase();        
               
        Cursor c = db.rawQuery(SQL, null);
                
        if (c.moveToFirst()) {                       
            do {                       
            	Transmissao transmissao = new Transmissao();
            	
            	String destinatarios = c.getString(c.getColumnIndex(KEY_DESTINATARIOS));
            	String nome = c.getString(c.getColumnIndex(KEY_NOME));
            	String data = c.getString(c.getColumnIndex(KEY_DATA_HORA));
            	String id = c.getString(c.getColumnIndex(KEY_ID));
            	
            	transmissao.setId(id);
            	// The stored time text goes through util.formataDataSqlite before it reaches the
            	// model; the ID is read as text.
            	transmissao.setData(util.formataDataSqlite(data));
            	transmissao.setNome(nome);
            	
            	// For example, "[111, 222]" loses its brackets, splits into "111" and " 222", and
            	// the trim below yields 111 and 222. An empty stored value still gives a
            	// one-element list holding an empty string, because split returns the whole input
            	// when there is no comma.
            	String[] destinatarios_array = destinatarios.replace("[", "").replace("]", "").split(",");
            	
            	ArrayList<String> Destinatarios = new ArrayList<String>();
            	
            	for(String destinatario : destinatarios_array){
            		Destinatarios.add(destinatario.trim());
            	}
            	
            	transmissao.setDestinatarios(Destinatarios);
            	
            	resp.add(transmissao);
            	
            } while (c.moveToNext());
        }
		return resp;    	
    }
    
    /**
     * Deletes the broadcast by ID and returns true whenever no exception was thrown. The row count
     * from delete is discarded, so true does not mean a row existed.
     */
    public boolean deleteTransmissao(String id) {
    	boolean result = false;
			SQLiteDatabase db = this.getWritableDatabase();			
	        try {	        						
				db.delete(TABLE_TRANSMISSOES, KEY_ID+"=?", new String[]{String.valueOf(id)});	        	
	            result = true;
	        } catch (Exception e) {
	        	Log.d("ERRO ao Deletar", e.getMessage().toString());
	            result = false;
	        } finally{
	            db.close();
	        }			
		return result;    	
    }

    /**
     * Same as the longer addUser, but photo and hicard are not set and stay null in the new row.
     */
    public void addUser(String name,String telefone,char Privacidade,String Email,String Trabalho,String Profissao,String Lema,String regId,String hicard) { 
    	SQLiteDatabase db = this.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put(KEY_NOME, name); 
        values.put(KEY_TELEFONE, telefone);        
        values.put(KEY_STATUS, "1");
        values.put("Privacidade", Privacidade+"");
        values.put(KEY_EMAIL,Email);
        values.put(KEY_TRABALHO,Trabalho);
        values.put(KEY_PROFISSAO, Profissao);
        values.put(KEY_LEMA,Lema);
        values.put(KEY_REG_ID, regId);
        values.put(KEY_WALLPAPER, "Padrao");
        // Inserindo linha        
        db.insert(TABLE_LOGIN, null, values); 
        db.close(); // Fechando conexao com o banco de dados        
    }
    
    /**
     * Adds a conversation-list entry. Because telefone is the primary key, a second call for the
     * same phone fails inside insert, which returns -1 instead of throwing, and the result is
     * ignored. isConversaExists lets callers test first.
     */
    public void addConversa(String nome,String tel,String foto,String data) { 
    	SQLiteDatabase db = this.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put(KEY_NOME, nome); 
        values.put(KEY_TELEFONE, tel);        
        values.put(KEY_FOTO, foto);
        values.put(KEY_DATA_HORA, data);
        // Inserindo linha        
        db.insert(TABLE_CONVERSA, null, values); 
        db.close(); // Fechando conexao com o banco de dados        
    }
    
    /**
     * True when conversa holds a row for tel. telefone is the key, so at most one row can match.
     */
    public boolean isConversaExists(String tel){
    	boolean resp = false;
    	SQLiteDatabase db = this.getReadableDatabase();    	
    	        
        String SQL = "select * from "+TABLE_CONVERSA +" where "+KEY_TELEFONE+"=? ";
        
        Cursor c = db.rawQuery(SQL, new String[]{String.valueOf(tel)});
        
        if (c.moveToFirst()) {
        	resp = true;
        }
        
        c.close();
        db.close();
        
        return resp;
        
    }
    
    /**
     * Inserts a friend with name, phone and photo only; the profile fields stay null until
     * updateAmigos fills them. As with the other inserts on a primary-key table, a duplicate phone
     * makes insert return -1, which is ignored.
     */
    public void addAmigo(String nome,String tel,String foto) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put(KEY_NOME, nome); 
        values.put(KEY_TELEFONE, tel);        
        values.put(KEY_FOTO, foto);
        values.put(KEY_WALLPAPER, "Padrao");
        
        // Inserindo linha        
        db.insert(TABLE_AMIGOS, null, values);
        db.close(); // Fechando conexao com o banco de dados        
    }
    
    /**
     * Full friend insert with profile fields. The amigos wallpaper column is set to 'Padrao'; it
     * is separate from the per-friend wallpaper table.
     */
    public void addAmigo(String nome,String tel,String foto,String email,String trabalho,String profissao,String lema) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put(KEY_NOME, nome); 
        values.put(KEY_TELEFONE, tel);        
        values.put(KEY_FOTO, foto);
        values.put(KEY_EMAIL,email);
        values.put(KEY_TRABALHO,trabalho);
        values.put(KEY_PROFISSAO, profissao);
        values.put(KEY_LEMA,lema);
        values.put(KEY_WALLPAPER, "Padrao");
        
        // Inserindo linha        
        db.insert(TABLE_AMIGOS, null, values);
        db.close(); // Fechando conexao com o banco de dados        
    }
    
    /**
     * Returns true when an amigos row has this phone. telefone is the key, so at most one row
     * matches and the loop sets the flag at most once.
     */
    public boolean amigoExists(String telefone){
    	boolean resp = false;
    	String selectQuery = "SELECT  * FROM " + TABLE_AMIGOS + " where telefone=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(telefone)});
        if (c.moveToFirst()) {
            do {
                resp = true;
            } while (c.moveToNext());
        }
        c.close();        
         
        // retornando amigo
        return resp;
    }
    
    /**
     * Stores a one-to-one message with status 'N', the value that getUltimasMsg, getMsgNaoVista
     * and getUltimaMsgConversa filter on until AtualizaStatus sets 'S'. Returns the new rowid. An
     * exact repeat of all seven columns breaks the UNIQUE constraint, and insert then returns -1
     * rather than throwing. The initial 0 is returned only if something throws before insert
     * completes.
     */
    public long addMensagem(String Dest,String Rem,String dta,String Cont,String Nome,String Tipo) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	long rowId = 0;
        try {        	
	    	
	        ContentValues values = new ContentValues();
	        values.put(KEY_DESTINATARIO, Dest); 
	        values.put(KEY_REMETENTE, Rem);        
	        values.put(KEY_DATA_HORA, dta);
	        values.put(KEY_CONTEUDO, Cont);
	        values.put(KEY_NOME, Nome);
	        values.put(KEY_STATUS, "N");
	        values.put(KEY_TIPO, Tipo);	        
	        // Inserindo linha        
	        rowId = db.insert(TABLE_MENSAGENS, null, values);
	
		} catch (Exception e) {
			return rowId;
		}	finally{		
	        db.close(); // Fechando conexao com o banco de dados
		}
		return rowId;
        
    }
    /**
     * Same insert with a status chosen by the caller. status is part of the UNIQUE set, so the
     * same message stored once as 'N' and once as 'S' does not collide.
     */
    public long addMensagem(String Dest,String Rem,String dta,String Cont,String Nome,String Tipo,String status) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	long rowId = 0;
    	try {        	
	    	
	        ContentValues values = new ContentValues();
	        values.put(KEY_DESTINATARIO, Dest); 
	        values.put(KEY_REMETENTE, Rem);        
	        values.put(KEY_DATA_HORA, dta);
	        values.put(KEY_CONTEUDO, Cont);
	        values.put(KEY_NOME, Nome);
	        values.put(KEY_STATUS, status);
	        values.put(KEY_TIPO, Tipo);	        
	        // Inserindo linha        
	        rowId = db.insert(TABLE_MENSAGENS, null, values);
	
		} catch (Exception e) {
			e.printStackTrace();
			return rowId;
		}	finally{		
	        db.close(); // Fechando conexao com o banco de dados
		}
		return rowId;
        
    }
    
    /**
     * Lists conversation entries newest first. Data_Hora is TEXT in conversa, so the order is
     * string order; that matches time order only for fixed-width values with the most significant
     * part first. Any exception returns the entries built so far.
     */
    public List<classConversa> getConversas() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	List<classConversa> cList = new ArrayList<classConversa>();
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_CONVERSA+" order by "+KEY_DATA_HORA+" desc" ;
	         
	        Cursor c = db.rawQuery(selectQuery, null);// Laço de repetição pra cada elemento encontrado enquanto percorre o cursor 
	        if (c.moveToFirst()) {
	            do {    
	            	classConversa conversa = new classConversa();
	            	// Positions follow the conversa layout: 1 nome as the title, 0 telefone, 2
	            	// foto as the thumbnail.
	            	conversa.setTitle(c.getString(1));
	            	conversa.setTelefone(c.getString(0));
	            	conversa.setThumbnailUrl(c.getString(2));
	            	conversa.setData(c.getString(c.getColumnIndex(KEY_DATA_HORA)));
	                cList.add(conversa);                
	                // Setting the type after add still reaches the listed item, because the list
	                // holds a reference to the same object.
	                conversa.setTipo("Conversa");
	            } while (c.moveToNext());
	        }
	        c.close(); 
	        
		} catch (Exception e) {
			return cList;
		}finally{
	        db.close();
		}        
         
        return cList;
    }
    /**
     * Lists groups in table order as classConversa items typed 'Grupo'. The telefone field carries
     * the group ID from position 0, the thumbnail takes foto from position 3, and admin at
     * position 2 is not copied.
     */
    public List<classConversa> getGrupos() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	List<classConversa> grupos = new ArrayList<classConversa>();
    	try {
		
			String selectQuery = "SELECT  * FROM " + TABLE_GRUPOS ;
	         
	        Cursor c = db.rawQuery(selectQuery, null);// Laço de repetição pra cada elemento encontrado enquanto percorre o cursor 
	       
	        if (c.moveToFirst()) {
	            do {    
	            	classConversa conversa = new classConversa();
	            	conversa.setTitle(c.getString(1));
	            	conversa.setTelefone(c.getString(0));
	            	conversa.setThumbnailUrl(c.getString(3));
	            	
	            	conversa.setTipo("Grupo");
	            	grupos.add(conversa);
	            } while (c.moveToNext());
	        }
	        c.close(); 
	        
		} catch (Exception e) {
			return grupos;
		}finally{
	        db.close();
		}        
         
        return grupos;
    }
    
    /**
     * Lists friends sorted by name. Only nome, telefone and foto are copied, and unlike
     * getConversas and getGrupos no type is set on the items.
     */
    public List<classConversa> getAmigos() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	List<classConversa> cList = new ArrayList<classConversa>();
    	try {
		
			String selectQuery = "SELECT  * FROM " + TABLE_AMIGOS+" order by nome";
	         
	        Cursor c = db.rawQuery(selectQuery, null);// Laço de repetição pra cada elemento encontrado enquanto percorre o cursor 
	       
	        if (c.moveToFirst()) {
	            do {    
	            	classConversa conversa = new classConversa();
	            	conversa.setTitle(c.getString(1));
	            	conversa.setTelefone(c.getString(0));
	            	conversa.setThumbnailUrl(c.getString(2));
	            	                
	                cList.add(conversa);
	            } while (c.moveToNext());
	        }
	        c.close(); 
	        
		} catch (Exception e) {
			return cList;
		}finally{
	        db.close();
		}        
         
        return cList;
    }
    
    
    /**
     * Builds the chat view for one contact: every message sent by or to tel1, with a 'pula'
     * separator item before the first message of each new day. The query has no ORDER BY, so
     * messages and separators follow the row order SQLite returns; a day that reappears after
     * another day gets a second separator.
     */
    public List<classMensagem> getMensagens(String tel1) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	List<classMensagem> cList = new ArrayList<classMensagem>();
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_MENSAGENS+" where remetente=? or destinatario=?";
	        
	        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(tel1),String.valueOf(tel1)});
	        
	        if (c.moveToFirst()){
	        	// temp holds the date part of the previous row; null marks the first row, which
	        	// always gets a separator.
	        	String temp = null;
	        	Calendar cal = Calendar.getInstance();
	            do {  
	            	classMensagem mensagem2 = new classMensagem();
	            	// Data_Hora is split on its first space, leaving the date part such as
	            	// yyyy-MM-dd in data[0]. If a date part does not split into three numeric
	            	// pieces, parsing throws, and the catch returns the list built so far.
	            	String data[] = c.getString(2).split(" ");
	            	
	            	// a date separator ("pula") is inserted whenever the day changes
	            	if(temp==null){
	            		temp = data[0];
	            		
	            		String datacerta[] = temp.split("-");
	            		// Calendar months are zero-based, so month 03 becomes index 2. The day is
	            		// fixed at 1 because only the month name is needed and every month has a
	            		// day 1. The long month name in the device locale is then capitalized,
	            		// giving a label of the form dd de Monthname de yyyy.
	            		cal.set(Integer.parseInt(datacerta[0]), Integer.parseInt(datacerta[1]) - 1, 1);
	            		String mes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
	            		mensagem2.setDta( datacerta[2] + " de " + 
	            				mes.substring(0, 1).toUpperCase() + mes.substring(1, mes.length()) + " de " + datacerta[0] );
	            		mensagem2.setTipo("pula");
	            		cList.add(mensagem2);
	            	}else if(!temp.equals(data[0])){
	            		temp = data[0];
	            		
	            		String datacerta[] = temp.split("-");
	            		cal.set(Integer.parseInt(datacerta[0]), Integer.parseInt(datacerta[1]) - 1, 1);
	            		String mes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
	            		mensagem2.setDta( datacerta[2] + " de " + 
	            				mes.substring(0, 1).toUpperCase() + mes.substring(1, mes.length()) + " de " + datacerta[0] );
	            		mensagem2.setTipo("pula");
	            		cList.add(mensagem2);
	            	}
	            	classMensagem mensagem = new classMensagem();	
	            	
	            	// Positions follow the mensagem layout: 3 conteudo, 1 remetente, 0
	            	// destinatario, 2 Data_Hora, 5 nome, 6 Tipo. status at position 4 is not
	            	// copied.
	            	mensagem.setCont(c.getString(3));
	            	mensagem.setRemetente(c.getString(1));
	            	mensagem.setDestinatario(c.getString(0));		            	
	            	mensagem.setDta(c.getString(2));
	            	mensagem.setNome(c.getString(5));
	            	mensagem.setTipo(c.getString(6));
	            	                
	                cList.add(mensagem);
	            } while (c.moveToNext());
	        }
	        c.close();
	        
		} catch (Exception e) {
			return cList;
		}finally{
	        db.close();
		}        
         
        return cList;
    }
    /**
     * Group version of getMensagens over mensagemGrupos for one group id. It inserts the same
     * per-day separators and depends in the same way on the returned row order.
     */
    public List<classMensagem> getMensagensGrupo(String id) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	List<classMensagem> cList = new ArrayList<classMensagem>();
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_MENSAGENS_GRUPOS+" where grupo=?";
	        
	        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
	        
	        if (c.moveToFirst()){
	        	String temp = null;
	        	Calendar cal = Calendar.getInstance();
	            do {  
	            	classMensagem mensagem2 = new classMensagem();
	            	String data[] = c.getString(2).split(" ");
	            	
	            	// a date separator ("pula") is inserted whenever the day changes
	            	if(temp==null){
	            		temp = data[0];
	            		
	            		String datacerta[] = temp.split("-");
	            		cal.set(Integer.parseInt(datacerta[0]), Integer.parseInt(datacerta[1]) - 1, 1);
	            		String mes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
	            		mensagem2.setDta( datacerta[2] + " de " + 
	            				mes.substring(0, 1).toUpperCase() + mes.substring(1, mes.length()) + " de " + datacerta[0] );
	            		mensagem2.setTipo("pula");
	            		cList.add(mensagem2);
	            	}else if(!temp.equals(data[0])){
	            		temp = data[0];
	            		
	            		String datacerta[] = temp.split("-");
	            		cal.set(Integer.parseInt(datacerta[0]), Integer.parseInt(datacerta[1]) - 1, 1);
	            		String mes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
	            		mensagem2.setDta( datacerta[2] + " de " + 
	            				mes.substring(0, 1).toUpperCase() + mes.substring(1, mes.length()) + " de " + datacerta[0] );
	            		mensagem2.setTipo("pula");
	            		cList.add(mensagem2);
	            	}
	            	classMensagem mensagem = new classMensagem();	
	            	
	            	mensagem.setCont(c.getString(3));
	            	mensagem.setRemetente(c.getString(1));
	            	// Position 0 in this table is the group id, so destinatario carries the group
	            	// rather than a person. The sender name comes from position 4 in this layout.
	            	mensagem.setDestinatario(c.getString(0));		            	
	            	mensagem.setDta(c.getString(2));
	            	mensagem.setNome(c.getString(4));
	            	mensagem.setTipo(c.getString(6));
	            	                
	                cList.add(mensagem);
	            } while (c.moveToNext());
	        }
	        c.close();          
	        
		} catch (Exception e) {
			e.printStackTrace();
			return cList;
		}finally{
	        db.close();
		}        
         
        return cList;
    }
    /**
     * Returns the newest message whose sender is tel1, chosen by Data_Hora descending with 'limit
     * 0,1' (offset 0, one row). When there is no such message, an empty classMensagem is returned,
     * never null.
     */
    public classMensagem getUltimaMsg(String tel1) {
    	classMensagem mensagem = new classMensagem();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_MENSAGENS+" where remetente=? order by "+KEY_DATA_HORA+" desc limit 0,1";
		        
		        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(tel1)});
		        
		        if (c.moveToFirst()) {
		            do {  
		            	
		            	mensagem.setCont(c.getString(3));
		            	mensagem.setRemetente(c.getString(1));
		            	mensagem.setDestinatario(c.getString(0));		            	
		            	mensagem.setDta(c.getString(2));
		            	mensagem.setNome(c.getString(5));
		            	mensagem.setTipo(c.getString(6));
		            	                
		            } while (c.moveToNext());
		        }
		        c.close(); 
		} catch (Exception e) {
			return mensagem;
		}finally{
	        db.close();
		}        
         
        return mensagem;
    }
    /**
     * Collects every unseen ('N') message sent by tel1, newest first; messages the user sent to
     * tel1 are not included. Errors are only printed, and the partial list is returned.
     */
    public ArrayList<classMensagem> getUltimasMsg(String tel1) {
    	ArrayList<classMensagem> cList = new ArrayList<classMensagem>();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_MENSAGENS+" where remetente=? and status=? order by Data_Hora desc";
		        
		        // Laço de repetição pra cada elemento encontrado enquanto percorre o cursor
		        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(tel1),"N"});
		        
		        if (c.moveToFirst()) {
		            do {  
		            	classMensagem mensagem = new classMensagem();	
		            	
		            	mensagem.setCont(c.getString(3));
		            	mensagem.setRemetente(c.getString(1));
		            	mensagem.setDestinatario(c.getString(0));		            	
		            	mensagem.setDta(c.getString(2));
		            	mensagem.setNome(c.getString(5));
		            	mensagem.setTipo(c.getString(6));
		            	                
		                cList.add(mensagem);
		            } while (c.moveToNext());
		        }
		        c.close(); 
		        
		} catch (Exception e) {			
			e.printStackTrace();
		}finally{
	        db.close();
		}
        return cList;
    }    
      
   
    /**
     * Finds the newest 'N' message exchanged in either direction between tel1 and the user's own
     * phone. getTelefone() runs first because it opens and closes the shared database itself; once
     * db is open, such a call would close it under this method.
     */
    public classMensagem getUltimaMsgConversa(String tel1) {
    	String eu = getTelefone();
    	classMensagem mensagem = new classMensagem();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {												 																																				
			String selectQuery = ""+
						"SELECT  * FROM " + TABLE_MENSAGENS +
						" where ( " +
						"(remetente=? and destinatario=?) "+
						"or " +
						"(remetente=? and destinatario=?) " +
			    		") "+
			    		" and status='N'" +
			    		" order by "+KEY_DATA_HORA+" desc limit 0,1";
			        
			        // Arguments bind in placeholder order: tel1 as sender with eu as recipient,
			        // then eu as sender with tel1 as recipient.
			        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(tel1),String.valueOf(eu),String.valueOf(eu),String.valueOf(tel1)});
			        if (c.moveToFirst()) {
			            do {  
			            	
			            	mensagem.setCont(c.getString(3));
			            	mensagem.setRemetente(c.getString(1));
			            	mensagem.setDestinatario(c.getString(0));		            	
			            	mensagem.setDta(c.getString(2));
			            	mensagem.setNome(c.getString(5));
			            	mensagem.setTipo(c.getString(6));			            	                
			            } while (c.moveToNext());
			        }
			        c.close();
		} catch (Exception e) {
			return mensagem;
		}finally{
	        db.close();
		}        
        return mensagem;
    }
    
    /**
     * Builds the conversation preview: the newest message in either direction with tel1, whatever
     * its status. The sender name becomes 'Eu' for the user's own messages. Media types get a
     * label as content (I Imagem, V Vídeo, A Audio, D Documento), while T keeps the text, and any
     * other Tipo leaves the content unset.
     */
    public classMensagem getUltimaMsgTrocada(String tel1) {
    	String eu = getTelefone();
    	classMensagem mensagem = new classMensagem();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {										
			String selectQuery = ""+
						"SELECT  * FROM " + TABLE_MENSAGENS +
						" where ( "+
						"(remetente=? and destinatario=?) "+
						"or "+
						"(remetente=? and destinatario=?) "+
						")  order by "+KEY_DATA_HORA+" desc limit 0,1";
						        
			        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(tel1),String.valueOf(eu),String.valueOf(eu),String.valueOf(tel1)});
			        if (c.moveToFirst()) {
			            	
			            	mensagem.setRemetente(c.getString(1));
			            	mensagem.setDestinatario(c.getString(0));		            	
			            	mensagem.setDta(c.getString(2));
			            	// eu was read before db was opened, for the same reason as in
			            	// getUltimaMsgConversa. The comparison is on the sender column at
			            	// position 1.
			            	if(eu.equals(c.getString(1))){
			            		mensagem.setNome("Eu");
			            	}else{
			            		mensagem.setNome(c.getString(5));
			            	}
			            	mensagem.setTipo(c.getString(6));
			            	if(mensagem.getTipo().equals("I")){
			            		mensagem.setCont("Imagem");
			            	}else if(mensagem.getTipo().equals("V")){
			            		mensagem.setCont("Vídeo");
			            	}else if(mensagem.getTipo().equals("A")){
			            		mensagem.setCont("Audio");
			            	}else if(mensagem.getTipo().equals("D")){
			            		mensagem.setCont("Documento");
			            	}else if(mensagem.getTipo().equals("T")){
			            		mensagem.setCont(c.getString(3));
			            	}
			            	
			        }
			        c.close();
		} catch (Exception e) {
			return mensagem;
		}finally{
	        db.close();
		}        
         
        return mensagem;
    }
    
   
    /**
     * Group counterpart of getUltimaMsgTrocada: newest row of the group, 'Eu' for own messages,
     * the sender name from position 4, and the same type-to-label mapping. Here the content is
     * first copied from the row, so an unknown Tipo keeps the stored content.
     */
    public classMensagem getUltimaMsgTrocadaGrupo(String id) {
    	String eu = getTelefone();
    	classMensagem mensagem = new classMensagem();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {										
			String selectQuery = ""+
						"SELECT  * FROM " + TABLE_MENSAGENS_GRUPOS +
						" where grupo=? order by "+KEY_DATA_HORA+" desc limit 0,1";
						        
			        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
			        if (c.moveToFirst()) {
			            	mensagem.setCont(c.getString(3));
			            	mensagem.setRemetente(c.getString(1));
			            	mensagem.setDta(c.getString(2));
			            	if(eu.equals(c.getString(1))){
			            		mensagem.setNome("Eu");
			            	}else{
			            		mensagem.setNome(c.getString(4));
			            	}
			            	
			            	mensagem.setTipo(c.getString(6));
			            	if(mensagem.getTipo().equals("I")){
			            		mensagem.setCont("Imagem");
			            	}else if(mensagem.getTipo().equals("V")){
			            		mensagem.setCont("Vídeo");
			            	}else if(mensagem.getTipo().equals("A")){
			            		mensagem.setCont("Audio");
			            	}else if(mensagem.getTipo().equals("D")){
			            		mensagem.setCont("Documento");
			            	}else if(mensagem.getTipo().equals("T")){
			            		mensagem.setCont(c.getString(3));
			            	}
			            	
			        }
			        c.close();
		} catch (Exception e) {
			return mensagem;
		}finally{
	        db.close();
		}        
         
        return mensagem;
    }
    
    /**
     * Returns only the content text of the unseen messages from tel1, newest first, for callers
     * that need just the strings rather than getUltimasMsg's objects.
     */
    public List<String> getMsgNaoVista(String tel1){    	   	
    	List<String> msgs = new ArrayList<String>();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT  "+ KEY_CONTEUDO +" FROM " + TABLE_MENSAGENS +
					 " where remetente=? and status=? order by "+KEY_DATA_HORA+" desc";
		        
		        String[] params= { String.valueOf(tel1),"N" };	        		        
		        // Laço de repetição pra cada elemento encontrado enquanto percorre o cursor
		        Cursor c = db.rawQuery(selectQuery,params);
		        
		        if (c.moveToFirst()) {
		            do {  
		            	
		            	msgs.add(c.getString(0));
		            	                
		            } while (c.moveToNext());
		        }
		        c.close();
		} catch (Exception e) {
			return msgs;
		}finally{
	        db.close();
		}        
         
        return msgs;
    }
    
  //getMsgNaoVistaGrupo
    public List<classMensagem> getMsgNaoVistaGrupo(String id){    	   	
    	// Unseen messages of one group, newest first. destinatario again holds the group id from
    	// position 0, and the name comes from position 4.
    	List<classMensagem> msgs = new ArrayList<classMensagem>();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT  * FROM "+ TABLE_MENSAGENS_GRUPOS +
					 " where grupo=? and status=? order by "+KEY_DATA_HORA+" desc";
		        
		        String[] params= { String.valueOf(id),"N" };	        		        
		        // Laço de repetição pra cada elemento encontrado enquanto percorre o cursor
		        Cursor c = db.rawQuery(selectQuery,params);
		        
		        if (c.moveToFirst()) {
		            do {  
		            	classMensagem mensagem = new classMensagem();
		            	mensagem.setCont(c.getString(3));
		            	mensagem.setRemetente(c.getString(1));
		            	mensagem.setDestinatario(c.getString(0));		            	
		            	mensagem.setDta(c.getString(2));
		            	mensagem.setNome(c.getString(4));
		            	mensagem.setTipo(c.getString(6));		            	
		                msgs.add(mensagem);
		            } while (c.moveToNext());
		        }
		        c.close();
		} catch (Exception e) {
			return msgs;
		}finally{
	        db.close();
		}        
         
        return msgs;
    }
    
    /**
     * Newest unseen message in the group. An empty classMensagem is returned when all of them are
     * seen or the group has none.
     */
    public classMensagem getUltimaMsgGrupo(String id) {
    	classMensagem mensagem = new classMensagem();
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT  * FROM "+ TABLE_MENSAGENS_GRUPOS +
								 " where grupo=? and status='N' order by "+KEY_DATA_HORA+" desc limit 0,1";
		        
		        // Laço de repetição pra cada elemento encontrado enquanto percorre o cursor
		        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
		        
		        if (c.moveToFirst()) {
		            do {  
		            	
		            	mensagem.setCont(c.getString(3));
		            	mensagem.setRemetente(c.getString(1));
		            	mensagem.setDta(c.getString(2));
		            	mensagem.setNome(c.getString(4));
		            	mensagem.setTipo(c.getString(6));
		            	                
		            } while (c.moveToNext());
		        }
		        c.close();
		} catch (Exception e) {
			return mensagem;
		}finally{
	        db.close();
		}        
         
        return mensagem;
    }
    
    
    /**
     * Reads the fourth column of the first login row, which in onCreate's layout is status ('1'
     * after addUser). Returns null when the table is empty or on error.
     */
    public String getUserDetails(){
    	
    	String user = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        // The result of moveToFirst is ignored; the getCount check is what keeps an empty
	        // cursor from being read.
	        cursor.moveToFirst(); 
	        if(cursor.getCount() > 0){
	        	user = cursor.getString(3);
	        }
	        
	        cursor.close();
		 
	        
		} catch (Exception e) {
			return user;
		}finally{
			db.close();
		}     
        return user;
    }
    /**
     * Returns the user's own phone from the first login row, or null when the table is empty
     * (before addUser or after resetTables). The conversation and group methods use it to tell the
     * user's own rows apart.
     */
    public String getTelefone(){
    	
    	String telefone = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_TELEFONE + " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	telefone = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return telefone;
		}finally{
			db.close();
		}                 
        return telefone;
    }
    
    /**
     * Same single-row read for hicard. Returns null when there is no login row or the column was
     * never set, e.g. after the addUser overload without hicard.
     */
    public String getHicard(){
    	
    	String hicard = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_HICARD + " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	hicard = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return hicard;
		}finally{
			db.close();
		}                 
        return hicard;
    }
    
    /**
     * Theme read. Returns 'Black' for rows that went through the version 3 upgrade, and null on
     * fresh installs until updateTheme runs.
     */
    public String getTheme(){
    	
    	String tema = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_THEME	+ " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	tema = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return tema;
		}finally{
			db.close();
		}                 
        return tema;
    }
    
    /**
     * Returns the locker value as updateLocker stored it, or null if it was never set.
     */
    public String getLocker(){
    	
    	String locker = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_LOCKER	+ " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	locker = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return locker;
		}finally{
			db.close();
		}                 
        return locker;
    }
    
    /**
     * Stored and returned as text; any conversion to a number is left to the caller.
     */
    public String getScanTime(){
    	
    	String scanTime = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_SCAN_TIME	+ " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	scanTime = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return scanTime;
		}finally{
			db.close();
		}                 
        return scanTime;
    }
    
    /**
     * Text written by updateRaio. Null until it is first set.
     */
    public String getRaio(){
    	
    	String raio = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_RAIO	+ " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	raio = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return raio;
		}finally{
			db.close();
		}                 
        return raio;
    }
     
    /**
     * Deletes all rows of the login table
     * */
    public void resetTables(){
        // Clearing login makes getTelefone, getUserNome and the settings getters return null.
        // Friends, conversations, messages and groups are left in place.
        SQLiteDatabase db = this.getWritableDatabase(); 
        // Deletando linha        
        db.delete(TABLE_LOGIN, null, null);
        db.close();
    }

    /**
     * Duplicate check before storing a message: true when a row matches recipient, sender, content
     * and time exactly. Tipo, nome and status are not compared, so the check is looser than the
     * table's UNIQUE constraint. Returns false on any error.
     */
    public boolean VerificaMensagem(String Cont,String Dest,String Rem,String Dta) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	boolean result = false;
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_MENSAGENS+" where "+KEY_DESTINATARIO+"=? and "+KEY_REMETENTE+"=? "+ 
			"and "+KEY_CONTEUDO+" =? and "+KEY_DATA_HORA+"=?";
	    	
	        
	        // Laço de repetição pra cada elemento encontrado enquanto percorre o cursor
	        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(Dest),String.valueOf(Rem),String.valueOf(Cont),String.valueOf(Dta)});
	        
	        if (c.moveToFirst()) {
	            do {  
	            	       
	            	result = true;
	            } while (c.moveToNext());
	        } else {
	        	result = false;
	        }
	        c.close();
		} catch (Exception e) {
			return false;
		}finally{
	        db.close();
		}        
         
        return result;
	}

    /**
     * True when a conversation entry exists for either phone, for example the sender or the
     * recipient of an incoming message.
     */
    public boolean VerificaConversas(String Dest,String Rem) {
      SQLiteDatabase db = this.getReadableDatabase();
      boolean result = false;
      try {
			String selectQuery = "SELECT  * FROM " + TABLE_CONVERSA+" where "+KEY_TELEFONE+"=? or "+KEY_TELEFONE+"=?";
		        
		        
		       Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(Dest),String.valueOf(Rem)});
		        
		        if (c.moveToFirst()) {
		        	result = true;    
		        } else {
		        	result = false;
		        }
		        c.close();
		} catch (Exception e) {
			return false;
		}finally{
	        db.close();
		}        
         
        return result;
	}

    /**
     * Same lookup as amigoExists, but it logs whether the friend was found and closes the database
     * afterwards.
     */
    public boolean VerificaAmigo(String num) {
	      SQLiteDatabase db = this.getReadableDatabase();
	      boolean result = false;
	      try {
				String selectQuery = "SELECT  * FROM " + TABLE_AMIGOS+" where telefone=?";
			        
			        
			       Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(num)});
			        
			        if (c.moveToFirst()) {
			        	result = true;
			        	Log.d("DatabaseHandler", "Amigo "+ num +" encontrado");
			        } else {
			        	result = false;
			        	Log.d("DatabaseHandler", "Amigo "+ num +" não encontrado");
			        }
			        c.close();
			} catch (Exception e) {
				Log.d("DatabaseHandler", "Amigo "+ num +" não encontrado");
				return false;			
			}finally{
		        db.close();
			}        
	         
	        return result;
		}

    /**
     * Own display name from the first login row; null when no one is stored.
     */
    public String getUserNome(){
    	
    	String nome = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_NOME	+ " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	nome = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return nome;
		}finally{
			db.close();
		}        
        return nome;
    }
    
    /**
     * Marks every message sent by or to tel1 as seen ('S'), one row at a time. Each update is
     * keyed on the row's own remetente, Data_Hora and destinatario and writes those same values
     * back, so only status changes. Other rows sharing those three values are updated together,
     * and errors are swallowed.
     */
    public void AtualizaStatus(String tel1){  
      	  	
        SQLiteDatabase db = this.getWritableDatabase();
        try{	
	        String selectQuery = "SELECT  * FROM " + TABLE_MENSAGENS+" where remetente=? or destinatario=?";
	        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(tel1),String.valueOf(tel1)});
	        
	        if (c.moveToFirst()) {
	            do {  
	            	classMensagem mensagem = new classMensagem();		            	
	            	
	            	mensagem.setCont(c.getString(3));
	            	mensagem.setRemetente(c.getString(1));
	            	mensagem.setDestinatario(c.getString(0));		            	
	            	mensagem.setDta(c.getString(2));
	            	mensagem.setNome(c.getString(4));
	            	
		            ContentValues valores = new ContentValues();
		            valores.put(KEY_DESTINATARIO, c.getString(0));
		            valores.put(KEY_REMETENTE, c.getString(1));
		            valores.put(KEY_DATA_HORA, c.getString(2));
		            valores.put(KEY_STATUS, "S");
		         
		            db.update(TABLE_MENSAGENS, valores, 
			              		KEY_REMETENTE +"=? and "+ 
			              		KEY_DATA_HORA +"=? and "+ 
			              		KEY_DESTINATARIO +"=?",
			              	new String[]{String.valueOf(c.getString(1)),String.valueOf(c.getString(2)),String.valueOf(c.getString(0))}
			        );     	                
	                
	            } while (c.moveToNext());
	        }
	        c.close();
        
        }catch(Exception e){
        	
        }finally{
        	db.close();
        }
    }   
    
    /**
     * Marks every message of the group as seen in a single UPDATE.
     */
    public void AtualizaStatusMsgGrupo(String id){
    	SQLiteDatabase db = this.getWritableDatabase();
    	try{            
            ContentValues valores = new ContentValues();
            valores.put(KEY_STATUS, "S");
            db.update(TABLE_MENSAGENS_GRUPOS, valores,KEY_GRUPO +"=?",new String[]{String.valueOf(id)} );            
    	    
    	    
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	db.close();
        }
    }
    
    /**
     * Returns the name stored in the conversation entry, not the one in amigos (getNomeAmigo2
     * reads amigos). Null when the phone has no conversation entry.
     */
    public String getNomeAmigo(String tel){    	
    	   String selectQuery = "SELECT "+KEY_NOME +" FROM " + TABLE_CONVERSA+" where telefone =?";
		    String nome = null;
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(tel)});
		    cursor.moveToFirst();
		    if(cursor.getCount() > 0){
		    	nome = cursor.getString(0);
		    }
		    cursor.close();
		    db.close();
        return nome;
    }
    
    /**
     * Reads from amigos. Null if the friend is unknown or the field was never filled by the longer
     * addAmigo or by updateAmigos.
     */
    public String getLemaAmigo(String tel){    	
 	   String selectQuery = "SELECT "+KEY_LEMA +" FROM " + TABLE_AMIGOS+" where "+KEY_TELEFONE +" =?";
 	    String lema = null;
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tel)});
 	    cursor.moveToFirst();
 	    if(cursor.getCount() > 0){
 	    	lema = cursor.getString(0);
 	    }
 	    cursor.close();
 	    db.close();
     return lema;
 }
    
    /**
     * Own lema from the first login row.
     */
    public String getLema(){    	
	   String selectQuery = "SELECT "+KEY_LEMA +" FROM " + TABLE_LOGIN;
	    String lema = null;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery,null);
	    cursor.moveToFirst();
	    if(cursor.getCount() > 0){
	    	lema = cursor.getString(0);
	    }
	    cursor.close();
	    db.close();
	return lema;
   }
    
    /**
     * Friend's email from amigos, null when absent.
     */
    public String getEmailAmigo(String tel){    	
  	   String selectQuery = "SELECT "+KEY_EMAIL +" FROM " + TABLE_AMIGOS+" where "+KEY_TELEFONE +" =?";
  	    String email = null;
  	    SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tel)});
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	email = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
      return email;
  }
    
    /**
     * Own email from the first login row.
     */
    public String getEmail(){    	
 	   String selectQuery = "SELECT "+KEY_EMAIL +" FROM " + TABLE_LOGIN;
 	    String email = null;
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.rawQuery(selectQuery,null);
 	    cursor.moveToFirst();
 	    if(cursor.getCount() > 0){
 	    	email = cursor.getString(0);
 	    }
 	    cursor.close();
 	    db.close();
 	return email;
  }
    
    /**
     * The company comes from the trabalho column, which updatePerfil fills from its empresa
     * argument.
     */
    public String getEmpresa(){    	
  	   String selectQuery = "SELECT "+KEY_TRABALHO +" FROM " + TABLE_LOGIN;
  	    String empresa = null;
  	    SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery,null);
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	empresa = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
  	return empresa;
   }
    
    /**
     * Own profession from the first login row.
     */
    public String getProfissao(){    	
  	   String selectQuery = "SELECT "+KEY_PROFISSAO +" FROM " + TABLE_LOGIN;
  	    String profissao = null;
  	    SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery,null);
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	profissao = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
  	return profissao;
   }  
    
    /**
     * Friend's workplace from amigos' trabalho column.
     */
    public String getTrabalhoAmigo(String tel){    	
  	   String selectQuery = "SELECT "+KEY_TRABALHO +" FROM " + TABLE_AMIGOS+" where "+KEY_TELEFONE +" =?";
  	    String trabalho = null;
  	    SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tel)});
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	trabalho = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
  	return trabalho;
   }
    
    /**
     * Friend's profession from amigos, null when unknown or never set.
     */
    public String getProfissaoAmigo(String tel){    	
   	   String selectQuery = "SELECT "+KEY_PROFISSAO +" FROM " + TABLE_AMIGOS+" where "+KEY_TELEFONE +" =?";
   	    String profissao = null;
   	    SQLiteDatabase db = this.getReadableDatabase();
   	    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tel)});
   	    cursor.moveToFirst();
   	    if(cursor.getCount() > 0){
   	    	profissao = cursor.getString(0);
   	    }
   	    cursor.close();
   	    db.close();
   	return profissao;
    } 
    
    /**
     * Group name by ID; null for an unknown ID.
     */
    public String getNomeGrupo(String id){
    	String selectQuery = "SELECT "+KEY_NOME +" FROM " + TABLE_GRUPOS+" where "+KEY_ID +" =?";
	    String nome = null;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
	    cursor.moveToFirst();
	    if(cursor.getCount() > 0){
	    	nome = cursor.getString(0);
	    }
	    cursor.close();
	    db.close();
        return nome;
    }
    
    /**
     * Returns the admin value stored with the group by addGrupos or updateGrupo.
     */
    public String getGrupoAdmin(String id){    	
    	   String selectQuery = "SELECT "+KEY_ADMIN +" FROM " + TABLE_GRUPOS+" where "+KEY_ID +" =?";
		    String admin = null;
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
		    cursor.moveToFirst();
		    if(cursor.getCount() > 0){
		    	admin = cursor.getString(0);
		    }
		    cursor.close();
		    db.close();
	    return admin;
	}
    
    /**
     * Lists a group's members sorted by name. The user's own entry, found by comparing its phone
     * with getTelefone(), is titled 'Você' instead of the stored name. foto comes from position 3
     * of the integrante layout.
     */
    public List<classConversa> getIntegrantesGrupo(String id){
    	List<classConversa> Integrantes = new ArrayList <classConversa>();
    	String selectQuery = "SELECT * FROM "+TABLE_INTEGRANTES+" where "+KEY_ID+"=? order by "+KEY_NOME;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
	    cursor.moveToFirst();
	    if(cursor.getCount() > 0){
	    	do {   
	    		classConversa integrante = new classConversa();
	    		if(cursor.getString(0).equals(getTelefone())){
	    			integrante.setTitle("Você");
	    		}else{
	    			integrante.setTitle(cursor.getString(1));
	    		}
	    		integrante.setTelefone(cursor.getString(0));
            	integrante.setThumbnailUrl(cursor.getString(3));			            	
            	Integrantes.add(integrante);                
	    	} while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
    	return Integrantes;
    	
    }
    
    /**
     * Name as stored in amigos, unlike getNomeAmigo, which reads conversa.
     */
    public String getNomeAmigo2(String tel){    	
  	   String selectQuery = "SELECT "+KEY_NOME +" FROM " + TABLE_AMIGOS+" where "+KEY_TELEFONE +" =?";
 	    String nome = null;
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(tel)});
 	    cursor.moveToFirst();
 	    if(cursor.getCount() > 0){
 	    	nome = cursor.getString(0);
 	    }
 	    cursor.close();
 	    db.close();
         return nome;
     }
    
    /**
     * Photo from the conversation entry; getImgAmigo2 reads the same field from amigos.
     */
    public String getImgAmigo(String tel){    	
  	   String selectQuery = "SELECT "+KEY_FOTO +" FROM " + TABLE_CONVERSA+" where "+KEY_TELEFONE +" =?";
         String img = null;
         SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(tel)});
 	    cursor.moveToFirst();
 	    if(cursor.getCount() > 0){
 	    	img = cursor.getString(0);
 	    }
 	    cursor.close();
 	    db.close();
 	return img;
     }
    
    /**
     * Filters by phone only, so a person in several groups matches several rows and the first one
     * returned is used.
     */
    public String getImgIntegrante(String tel){    	
   	   String selectQuery = "SELECT "+KEY_FOTO +" FROM " + TABLE_INTEGRANTES +" where "+KEY_TELEFONE +" =?";
          String img = null;
          SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(tel)});
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	img = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
  	return img;
      }
    
    /**
     * Group photo by ID; VerificaImgGrupo performs the same read inside a try block.
     */
    public String getImgGrupo(String id){    	
   	   String selectQuery = "SELECT "+KEY_FOTO +" FROM " + TABLE_GRUPOS+" where "+KEY_ID +" =?";
          String img = null;
          SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(id)});
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	img = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
  	return img;
      }
    
    /**
     * Photo from amigos, null for an unknown phone.
     */
    public String getImgAmigo2(String tel){    	
   	   String selectQuery = "SELECT "+KEY_FOTO +" FROM " + TABLE_AMIGOS+" where "+KEY_TELEFONE +" =?";
          String img = null;
          SQLiteDatabase db = this.getReadableDatabase();
  	    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(tel)});
  	    cursor.moveToFirst();
  	    if(cursor.getCount() > 0){
  	    	img = cursor.getString(0);
  	    }
  	    cursor.close();
  	    db.close();
  	return img;
      }
    
    
    
    /**
     * Writes a contact's new name and photo to both conversa and amigos so both lists show the
     * same data; telefone is rewritten with its own value. A phone missing from either table
     * simply updates nothing there.
     */
    public void updateConversa(String nome,String tel,String foto){
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_NOME, nome);
        valores.put(KEY_TELEFONE, tel);
        valores.put(KEY_FOTO, foto);
        
        db.update(TABLE_CONVERSA, valores,KEY_TELEFONE+"=?", new String[]{String.valueOf(tel)});
        db.update(TABLE_AMIGOS, valores,KEY_TELEFONE+"=?", new String[]{String.valueOf(tel)});
        db.close();
    }
    /**
     * Changes the conversation's time stamp, which is the value getConversas sorts by.
     */
    public void updateConversa(String hora,String tel){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_DATA_HORA, hora);
        db.update(TABLE_CONVERSA, valores,KEY_TELEFONE+"=?", new String[]{String.valueOf(tel)});
        db.close();
    }
    
    /**
     * Updates a friend's profile by phone. wallpaper and telefone are left as they are.
     */
    public void updateAmigos(String nome,String tel,String foto,String email,String trabalho,String profissao,String lema){
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NOME, nome); 
        values.put(KEY_FOTO, foto);
        values.put(KEY_EMAIL,email);
        values.put(KEY_TRABALHO,trabalho);
        values.put(KEY_PROFISSAO, profissao);
        values.put(KEY_LEMA,lema);
        db.update(TABLE_AMIGOS, values,KEY_TELEFONE+"=?", new String[]{String.valueOf(tel)});
        db.close();
    }
    
    /**
     * 'id=?' matches the ID column because SQLite column names ignore case. ID is also written
     * back with the value it is filtered on.
     */
    public void updateGrupo(String nome,String id,String foto,String Admin){
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_NOME, nome);
        valores.put(KEY_ID, id);
        valores.put(KEY_FOTO, foto);
        valores.put(KEY_ADMIN, Admin);
        db.update(TABLE_GRUPOS, valores,"id=?", new String[]{String.valueOf(id)});
        db.close();
    }
    /**
     * Same group update, but foto is left untouched.
     */
    public void updateGrupo(String nome,String id,String Admin){
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_NOME, nome);
        valores.put(KEY_ID, id);        
        valores.put(KEY_ADMIN, Admin);
        db.update(TABLE_GRUPOS, valores,"id=?", new String[]{String.valueOf(id)});
        db.close();
    }
    
    /**
     * Returns the conversation photo at position 2, or null when there is no entry. The phone is
     * the key, so the loop sees at most one row.
     */
    public String VerificaImg(String num) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	String resp = null;
    	try {
			String selectQuery = "SELECT  * FROM " + TABLE_CONVERSA+" where telefone=?";
		        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(num)});
		        if (c.moveToFirst()) {
		            do {  
		            	
		            	resp = c.getString(2);
		            } while (c.moveToNext());
		        }
		        c.close();
		} catch (Exception e) {
			return resp;
		}finally{
	        db.close();
		}        
         
        return resp;
	}
    
    
    /**
     * Group photo by ID, null when the group is unknown or on error.
     */
    public String VerificaImgGrupo(String num) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	String resp = null;
    	try {
			String selectQuery = "SELECT  " + KEY_FOTO + " FROM " + TABLE_GRUPOS+" where ID=?";
		        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(num)});
		        if (c.moveToFirst()) {
		            do {  
		            	
		            	resp = c.getString(0);
		            } while (c.moveToNext());
		        }
		        c.close();
		        db.close();
		} catch (Exception e) {
			return resp;
		}finally{
	        db.close();
		}        
         
        return resp;
	}
    /**
     * With an empty where clause, Android's update runs without a WHERE, so every login row gets
     * the photo.
     */
    public void SetimgPerfil(String foto) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	  	
        ContentValues valores = new ContentValues();
        valores.put(KEY_FOTO, foto);
        
        db.update(TABLE_LOGIN, valores,"", null);
        db.close();
    }
     
    /**
     * Own profile photo from the first login row.
     */
    public String getimgPerfil(){
    	
    	String foto = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_FOTO + " FROM " + TABLE_LOGIN;
		     Cursor cursor = db.rawQuery(selectQuery, null);
		 
		 
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
	        	foto = cursor.getString(0);
	        }
	        
	        cursor.close();
		} catch (Exception e) {
			return foto;
		}finally{
			db.close();
		}        
        return foto;
    }
    
    /**
     * Returns the one-character value addUser stored from a char, or whatever updatePrivacidade or
     * updatePerfil wrote later.
     */
    public String getPrivacidade() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	String p = null;
    	       try { 
			    	String selectQuery = "SELECT Privacidade FROM " + TABLE_LOGIN;
				        Cursor cursor = db.rawQuery(selectQuery, null);
				        cursor.moveToFirst();
				        if(cursor.getCount() > 0){
				        	p = cursor.getString(0);				        	
				        }  
				        cursor.close();
		       } catch (Exception e) {
				return p;
			}finally{
				db.close();
			}     
          
         return p;
    }
    
    /**
     * Returns true when the delete ran without an exception, including when no row matched.
     */
    public boolean deleteMsg(String tel,String dta,String dest) {
    	boolean result = false;
			SQLiteDatabase db = this.getWritableDatabase();			
	        try {	        						
				// The message from tel to dest with exactly this Data_Hora is removed; a broadcast's
				// copies to others stay.
				db.delete(TABLE_MENSAGENS, KEY_REMETENTE +"=?" + " and " + KEY_DATA_HORA +"=? and " + KEY_DESTINATARIO +"=?", new String[]{String.valueOf(tel),String.valueOf(dta),String.valueOf(dest)});	        	
	            result = true;
	        } catch (Exception e) {
	        	Log.d("ERRO ao Deletar", e.getMessage().toString());
	            result = false;
	        } finally{
	            db.close();
	        }			
		return result;    	
    }
    
    /**
     * Removes the group message from tel at exactly this time in group id. false means an
     * exception, not a missing row.
     */
    public boolean deleteMsgGrupo(String tel,String dta,String id) {
    	boolean result = false;
			SQLiteDatabase db = this.getWritableDatabase();			
	        try {	        						
				db.delete(TABLE_MENSAGENS_GRUPOS,KEY_REMETENTE +"=?" + " and " + KEY_DATA_HORA +"=?" + " and " + KEY_GRUPO +"=?", new String[]{String.valueOf(tel),String.valueOf(dta),String.valueOf(id)});	        	
	            result = true;
	        } catch (Exception e) {
	        	return false;	        	
	        } finally{
	            db.close();
	        }			
		return result;    	
    }
    
    /**
     * Removes the conversation entry and every message in which tel2 is the recipient or the
     * sender. The friend row in amigos stays.
     */
    public boolean deleteConversa(String tel2) {
    	boolean result = false;
    	SQLiteDatabase db = this.getWritableDatabase();
			        try {
						db.delete(TABLE_CONVERSA, KEY_TELEFONE +"=?" , new String[]{String.valueOf(tel2)});						
						db.delete(TABLE_MENSAGENS, KEY_DESTINATARIO +"=?" , new String[]{String.valueOf(tel2)});
						db.delete(TABLE_MENSAGENS, KEY_REMETENTE +"=?" , new String[]{String.valueOf(tel2)});
			            result = true;
			        } catch (Exception e) {
			            return false;
			        } finally {
			            db.close();
			        }			
		return result;    	
    }
    
    
    //deleteIntegrante
    public boolean deleteIntegrante(String tel,String id) {
    	// Removes one membership row; the group and its messages remain.
    	boolean result = false;
    	SQLiteDatabase db = this.getWritableDatabase();
			        try {
						db.delete(TABLE_INTEGRANTES, KEY_TELEFONE +"=?" + " and " + KEY_ID +"=?", new String[]{String.valueOf(tel),String.valueOf(id)});						
			            result = true;
			        } catch (Exception e) {
			            return false;
			        } finally {
			            db.close();
			        }			
		return result;    	
    }
    
    
    /**
     * Removes the group, all its members and all its messages. These are three separate deletes
     * with no transaction, so an exception partway leaves the earlier deletes applied and returns
     * false.
     */
    public boolean deleteGrupo(String id) {
    	boolean result = false;
			SQLiteDatabase db = this.getWritableDatabase();			
	        try {	        						
				db.delete(TABLE_GRUPOS, KEY_ID +"=?" , new String[]{String.valueOf(id)});	
				db.delete(TABLE_INTEGRANTES, KEY_ID +"=?" ,new String[]{String.valueOf(id)});
				db.delete(TABLE_MENSAGENS_GRUPOS, KEY_GRUPO +"=?" ,new String[]{String.valueOf(id)});
	            result = true;
	        } catch (Exception e) {
	        	Log.d("ERRO ao Deletar", e.getMessage().toString());
	            result = false;
	        } finally{
	            db.close();
	        }			
		return result;    	
    }
    
    /**
     * '1=1' matches every row, which empties the friends list. Conversations and per-friend
     * wallpapers are not touched.
     */
    public boolean deleteAmigos() {
    	boolean result = false;
			SQLiteDatabase db = this.getWritableDatabase();			
	        try {	        						
				db.delete(TABLE_AMIGOS, "1=1" , null);	
				
	            result = true;
	        } catch (Exception e) {
	        	Log.d("ERRO ao Deletar", e.getMessage().toString());
	            result = false;
	        } finally{
	            db.close();
	        }			
		return result;    	
    }
    
    /**
     * Unlike the other login setters, this one filters by phone, so a tel other than the stored
     * one changes nothing.
     */
    public void updatePrivacidade(String p,String tel){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("Privacidade", p);
        db.update(TABLE_LOGIN, valores,KEY_TELEFONE+"=?", new String[]{String.valueOf(tel)});
        db.close();
    }
    
    /**
     * The where clause '1' is always true, so every login row is updated. The theme, locker,
     * scan-time and raio setters below use the same pattern.
     */
    public void updateHicard(String hicard){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_HICARD, hicard);
        db.update(TABLE_LOGIN, valores,"1", null);
        db.close();
    }
    
    /**
     * Stores the theme name that getTheme returns.
     */
    public void updateTheme(String theme){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_THEME, theme);
        db.update(TABLE_LOGIN, valores,"1", null);
        db.close();
    }
    
    /**
     * Stores pwd in the locker column as given.
     */
    public void updateLocker(String pwd){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_LOCKER, pwd);
        db.update(TABLE_LOGIN, valores,"1", null);
        db.close();
    }
    
    /**
     * Stores the scan time as text for getScanTime.
     */
    public void updateScanTime(String minutes){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_SCAN_TIME, minutes);
        db.update(TABLE_LOGIN, valores,"1", null);
        db.close();
    }
    
    /**
     * Stores raio as text for getRaio.
     */
    public void updateRaio(String raio){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_RAIO, raio);
        db.update(TABLE_LOGIN, valores,"1", null);
        db.close();
    }
    
    /**
     * Rewrites all own-profile fields in every login row (empty where clause); the empresa
     * argument goes into the trabalho column.
     */
    public void updatePerfil(String nome,String foto,String lema,String email,String empresa,String profissao,String privacidade){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_NOME, nome);
        valores.put(KEY_LEMA, lema);
        valores.put(KEY_EMAIL, email);
        valores.put(KEY_TRABALHO, empresa);
        valores.put(KEY_PROFISSAO, profissao);
        valores.put("Privacidade", privacidade);
        valores.put(KEY_FOTO, foto);
        db.update(TABLE_LOGIN, valores,"", null);
        db.close();
    }
    /**
     * Same profile update, except the photo is left as it is.
     */
    public void updatePerfil(String nome,String lema,String email,String empresa,String profissao,String privacidade){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_NOME, nome);
        valores.put(KEY_LEMA, lema);
        valores.put(KEY_EMAIL, email);
        valores.put(KEY_TRABALHO, empresa);
        valores.put(KEY_PROFISSAO, profissao);
        valores.put("Privacidade", privacidade);
        
        db.update(TABLE_LOGIN, valores,"", null);
        db.close();
    }
    
    /**
     * Renames a group by ID and leaves its photo and admin unchanged.
     */
    public void updateNomeGrupo(String n,String ID){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_NOME, n);
        db.update(TABLE_GRUPOS, valores,"ID=?", new String[]{String.valueOf(ID)});
        db.close();
    }
    
    /**
     * Criar grupos
     * */
    
    public void addGrupos(String nome,String Foto,String id,String Admin){
    	// Inserts a group with an ID chosen by the caller, because the INT PRIMARY KEY column is
    	// not filled automatically. A repeated ID is rejected inside insert, which returns -1
    	// rather than throwing, and nothing reports it.
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
	        ContentValues valores = new ContentValues();
	        valores.put(KEY_NOME, nome);
	        valores.put(KEY_FOTO, Foto);
	        valores.put(KEY_ADMIN, Admin);
	        valores.put(KEY_ID, id);
	        
	        db.insert(TABLE_GRUPOS, null, valores);
	        
		} catch (Exception e) {
			return;
		}finally{
			db.close();
		}
        
    }
    
    /**
     * Inserts a member only when no row exists for this (phone, group) pair. The composite primary
     * key would reject the duplicate anyway, so the check avoids an insert that would fail.
     */
    public void addIntegrantes(String nome,String Foto,String id,String tel){
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
    		String check = "select * from "+ TABLE_INTEGRANTES +" where "+ KEY_TELEFONE +" =? and "+ KEY_ID +"=?";
    		Cursor cursor = db.rawQuery(check,new String[]{String.valueOf(tel),String.valueOf(id)});
    		cursor.moveToFirst();
    		if(cursor.getCount() <= 0){
	    		ContentValues valores = new ContentValues();
		        valores.put(KEY_NOME, nome);
		        valores.put(KEY_TELEFONE, tel);
		        valores.put(KEY_FOTO, Foto);
		        valores.put(KEY_ID, id);
		        
		        db.insert(TABLE_INTEGRANTES, null, valores);
    		}
	        
		} catch (Exception e) {
			return;
		}finally{
			db.close();
		}
        
    }
    
    /**
     * Looks a group up by name, photo and admin together and returns the first match's ID as text.
     * Groups that share all three values cannot be told apart.
     */
    public String getIdGrupo(String nome,String Foto,String admin){
    	SQLiteDatabase db = this.getReadableDatabase();
    	String id = null;
    	try {
			String selectQuery = "SELECT ID FROM "+TABLE_GRUPOS+" where nome =? and foto=? and admin=?";
 		    Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(nome),String.valueOf(Foto),String.valueOf(admin)});
 		    cursor.moveToFirst();
 		    if(cursor.getCount() > 0){
 		    	id = cursor.getString(0);
 		    }
 		    cursor.close();
	        
		} catch (Exception e) {
			return id;
		}finally{
			db.close();
		}
        return id;
    }
    
    /**
     * Stores a group message as unseen ('N'). A repeat of the UNIQUE columns is rejected inside
     * insert and not reported.
     */
    public void addMensagemGrupo(String id,String msg,String remetente,String dta,String Nome,String t){
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
	        ContentValues valores = new ContentValues();
	        valores.put(KEY_GRUPO, id);
	        valores.put(KEY_NOME, Nome);
	        valores.put(KEY_REMETENTE, remetente);
	        valores.put(KEY_DATA_HORA, dta);
	        valores.put(KEY_CONTEUDO, msg);
	        valores.put(KEY_STATUS, "N");
	        valores.put(KEY_TIPO,t);
	        
	        db.insert(TABLE_MENSAGENS_GRUPOS, null, valores);
	        
		} catch (Exception e) {
			return;
		}finally{
			db.close();
		}
        
    }
    /**
     * Stores the group message already marked seen ('S').
     */
    public void addMensagemGrupo(String id,String msg,String remetente,String dta,String Nome,String status,String t){
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
	        ContentValues valores = new ContentValues();
	        valores.put(KEY_GRUPO, id);
	        valores.put(KEY_NOME, Nome);
	        valores.put(KEY_REMETENTE, remetente);
	        valores.put(KEY_DATA_HORA, dta);
	        valores.put(KEY_CONTEUDO, msg);
	        valores.put(KEY_STATUS, "S");
	        valores.put(KEY_TIPO,t);
	        
	        db.insert(TABLE_MENSAGENS_GRUPOS, null, valores);
	        
		} catch (Exception e) {
			return;
		}finally{
			db.close();
		}
        
    }
    
    /**
     * True when the phone is a member of the group; false when it is not, or on error.
     */
    public boolean verificaIntegrante(String tel,String id){
    		SQLiteDatabase db = this.getReadableDatabase();
    		boolean result = false;
    		try {
    			String selectQuery = "SELECT "+KEY_NOME +" FROM " + TABLE_INTEGRANTES+" where "+KEY_TELEFONE +"=? and "+ KEY_ID+"=?";
    			
    			Cursor c =  db.rawQuery(selectQuery, new String[]{String.valueOf(tel),String.valueOf(id)});
    			
    			if (c.moveToFirst()) {
    				result =  true;
    			}
    			c.close();
    			db.close();
    		} catch (Exception e) {
    			return false;
    		}finally{
    			db.close();
    		}    	
    		return result;
    }
    
    /*numIntegrante*/
    public int numIntegrante(String id){
		// Counts a group's members from the number of rows the cursor holds. Returns 0 for an
		// unknown group or on error.
		SQLiteDatabase db = this.getReadableDatabase();
		int result = 0;
		try {
			String selectQuery = "SELECT id FROM " + TABLE_INTEGRANTES+" where ID=?";
			
			Cursor c =  db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
			result = c.getCount();					
			c.close();
			db.close();
		} catch (Exception e) {
			return result;
		}finally{
			db.close();
		}    			
		return result;
    }
    
    /**
     * Same delete as deleteIntegrante, with errors ignored and nothing returned.
     */
    public void deletaIntegrantes(String tel,String id){
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
    		db.delete(TABLE_INTEGRANTES,"ID=? and telefone=?",new String[]{String.valueOf(id),String.valueOf(tel)});
	        
		} catch (Exception e) {
		} finally{
			db.close();
		}        
    }
  //TABLE_LOGIN AlteraWallpaper
    public void AlteraWallpaper(String wall){  
      	  	
        // Sets the user's own wallpaper in every login row; per-friend choices live in the
        // wallpaper table instead.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_WALLPAPER, wall);
        
        db.update(TABLE_LOGIN, valores,"", null);
        db.close();
    }
    
    /**
     * Falls back to 'Padrao', the value addUser stores, when there is no login row or the column
     * is null or empty, so callers always get a non-null name.
     */
    public String getWallpaper(){
    	    	
    	String foto = "Padrao";
    	    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_WALLPAPER + " FROM " + TABLE_LOGIN;
	    			    	
		     Cursor cursor = db.rawQuery(selectQuery, null);
		     cursor.moveToFirst();
		 
		     if(cursor.getCount() > 0){
		    	 if(!(cursor.getString(0) == null) && !cursor.getString(0).equals("")){
		    		 foto = cursor.getString(0);
		    	 }else{
		    		 foto = "Padrao";
		    	 }
		        }
	        
	        cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return foto;
		}finally{
			db.close();
		}
    	
        return foto;
    }
    
    
    //TABLE_WALLPAPER
    public void AlteraWallpaper(String wall,String num){  
      	  	
        // Sets a friend's wallpaper by replacing any existing row for that friend, which keeps one
        // row per friend even though the key covers both columns.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_WALLPAPER, wall);
        valores.put(KEY_AMIGO, num);
                
        try {
        	String txt = getWallpaper(num);
        	// getWallpaper(num) closed the shared handle, so it is opened again. Which branch runs
        	// depends only on whether num already has a wallpaper row.
        	db = this.getWritableDatabase();
        	if(!(txt == null) && !txt.equals("")){
        		// Deleting first matters: a new value that differs from the stored one forms a new
        		// key, so a plain insert would add a second row for the friend.
        		db.delete(TABLE_WALLPAPER, KEY_AMIGO+"=?", new String[]{String.valueOf(num)});
        		db.insert(TABLE_WALLPAPER, null, valores);        		
        	}else{
        		getWritableDatabase().insert(TABLE_WALLPAPER, null, valores);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        db.close();
    }
      
    /**
     * Once the friend's row is removed, getWallpaper(num) returns null.
     */
    public void deleteWallpaper(String num){
       
        	SQLiteDatabase db = this.getWritableDatabase();
        	try {
                
                db.delete(TABLE_WALLPAPER, KEY_AMIGO+"=?", new String[]{String.valueOf(num)});
                
		} catch (Exception e) {
			e.printStackTrace();
		}
        	db.close();
    }
    
    
    /**
     * Unlike getWallpaper(), returns null when the friend has no row. AlteraWallpaper(wall, num)
     * uses that to choose between insert and replace.
     */
    public String getWallpaper(String num){
    	String foto = null;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	try {
			String selectQuery = "SELECT " + KEY_WALLPAPER + " FROM " + TABLE_WALLPAPER+" where " + KEY_AMIGO+"=?";
		    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(num)});
		    
		    cursor.moveToFirst();
		 
		    if(cursor.getCount() > 0){
		    	foto = cursor.getString(0);
		    }
	        
	        cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return foto;
		}finally{
			db.close();
		}
    	
    	
    	        
        return foto;
    }
    
    /**
     * Sets the own wallpaper in every login row (empty where clause), the same effect as
     * AlteraWallpaper(wall).
     */
    public void setWallpaper(String wallpaper){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(KEY_WALLPAPER, wallpaper);
        db.update(TABLE_LOGIN, valores,"", null);
        db.close();
    }
    /**
     * Resets the own wallpaper to 'Padrao', the same value addUser writes.
     */
    public void setWallpaper(){
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues valores = new ContentValues();
    	valores.put(KEY_WALLPAPER, "Padrao");
    	db.update(TABLE_LOGIN, valores,"", null);
    	db.close();
    }
    
    /**
     * Same four-field duplicate test as VerificaMensagem, taking sender and recipient in the
     * opposite parameter order. Any row count above zero means true.
     */
    public boolean checkMsg(String Rem,String Dest,String Cont,String Data){
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	String selectQuery = "SELECT * FROM " + TABLE_MENSAGENS + " where "+ KEY_REMETENTE +"=? and "+ KEY_DESTINATARIO +"=? and "+KEY_CONTEUDO+"=?"+" and "+KEY_DATA_HORA+"=?";
		Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(Rem),String.valueOf(Dest),String.valueOf(Cont),String.valueOf(Data)});
    	
		return (cursor.getCount() > 0);
		
    	
    	
    }
    
}
