package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns the static definition tables and shared images, loaded from packed resource
 * files, plus the per-scene lists of actors, effects and bullets.
 */
public final class GameConfig extends Canvas implements Runnable{
    public GameApp app;
    public static byte worldId;
    public static MonsterSet[] itemDefs;
    
    public static StageSet[] aItems;
    private Image imgCoin;
    
    public static Sprite hero;
    public static ActorType[] spriteDefs;
    
    public boolean equipMode;
    
    
    public static byte[] keyBuffer;
    
    public static BossSet[] anItems;
    
    public int activeIndex;
    public Ally allyActor;
    public static String basePath;
    public static Image bannerImage;
    public static AnimSet attackAnim;
    public static ItemSet[] bItems;
    public static EnemyType[] buffDefs;
    
    public static String actionRoot;
    public static Image baojiImage;
    public Player player;
    public byte difficulty;
    
    public WorldMap worldMap;
    public static AnimSet fontBold;
    public static AnimSet animFrames;
    public static AnimSet effectAnim;
    
    private Vector activeActors = new Vector(100, 20);
    private Vector clickableObjects = new Vector(20, 10);
    public Vector enemies = new Vector(20, 10);
    public Vector effects = new Vector(5, 1);
    public Vector effects2 = new Vector(5, 1);
    public Vector eventQueue = new Vector(10, 1);
    public Vector bullets = new Vector(20, 5);
    public Vector actorList = new Vector(10, 2);
    private Vector dialogs = new Vector(5);
    public static Image frameImage;
    public static Font font = FontCache.font;
    
    /**
     * Fills the static unit table from a binary resource: an int count, then one record per unit.
     * The resource must exist. A missing one gives a null stream, and the first read then fails
     * with an unchecked exception that is not caught here.
     */
    private void loadUnits(String path){
        InputStream in=null;
        DataInputStream data=null;
        try{
            in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
            int nCount = data.readInt();
            spriteDefs = new ActorType[nCount];
            for (int i = 0; i < spriteDefs.length; i++)
            {
                spriteDefs[i] = new ActorType();
                spriteDefs[i].id = data.readShort();
                spriteDefs[i].name = data.readUTF();
                spriteDefs[i].description = data.readUTF();
                String tempString = data.readUTF();
                String[] tempStringArray = DrawUtil.split(tempString, ';');
                spriteDefs[i].propertyNames = new String[tempStringArray.length];
                spriteDefs[i].propertyValues = new String[tempStringArray.length];
                
                for (int j = 0; j < tempStringArray.length; j++)
                {
                    // An entry with no comma gets the value "0", so the value array never holds
                    // null for a parsed entry.
                    String[] tempStringArray2 = DrawUtil.split(tempStringArray[j], ',');
                    spriteDefs[i].propertyNames[j] = tempStringArray2[0];
                    if (tempStringArray2.length > 1)
                    {
                        spriteDefs[i].propertyValues[j] = tempStringArray2[1];
                    }
                    else
                    {
                        spriteDefs[i].propertyValues[j] = "0";
                    }
                }
                spriteDefs[i].category = data.readByte();
                spriteDefs[i].remark = data.readUTF();
            }
        }catch(IOException err){
            err.printStackTrace();
        }finally{
            // Both streams are closed in separate try blocks so a failure closing one still lets
            // the other close.
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void loadStates(String path){
        InputStream in=null;
        DataInputStream data=null;
        try{
            int spriteIndex = 0;
            // loadUnits must have run first. If no unit has id 200, spriteIndex stays 0 and rows
            // are matched from the start of the unit table.
            for (int i = 0; i < spriteDefs.length; i++)
            {
                // the first entry with id 200 is where the rows for these records start
                if (spriteDefs[i].id == 200)
                {
                    spriteIndex = i;
                    break;
                }
            }
            in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
            int nCount = data.readInt();
            itemDefs = new MonsterSet[nCount];
            // Fields are read strictly in file order with fixed widths (short, int or byte), so
            // the order and the read method of every line must match the resource layout exactly.
            // Changing one read shifts every later field.
            for (int i = 0; i < itemDefs.length; i++)
            {
                itemDefs[i] = new MonsterSet();
                itemDefs[i].id = data.readShort();

                // Text columns come from the unit table by position: row i here takes unit row
                // spriteIndex + i, so both files must list these records in the same order, and
                // the unit table must hold at least spriteIndex + nCount rows past the anchor.
                itemDefs[i].name = spriteDefs[spriteIndex + i].name;
                itemDefs[i].description = spriteDefs[spriteIndex + i].description;
                // The name and value arrays are shared with the unit record, not copied, so
                // changing an element through either record changes both.
                itemDefs[i].propertyNames = spriteDefs[spriteIndex + i].propertyNames;
                itemDefs[i].propertyValues = spriteDefs[spriteIndex + i].propertyValues;
                itemDefs[i].category = spriteDefs[spriteIndex + i].category;

                itemDefs[i].maxHp = data.readInt();
                itemDefs[i].maxMp = data.readInt();
                itemDefs[i].attack = data.readShort();
                itemDefs[i].level = data.readByte();
                itemDefs[i].defense = data.readShort();
                itemDefs[i].experience = data.readInt();
                itemDefs[i].attackType = data.readByte();
                itemDefs[i].gold = data.readInt();
                itemDefs[i].hitRate = data.readShort();
                itemDefs[i].dodgeRate = data.readShort();
                itemDefs[i].critRate = data.readShort();
                itemDefs[i].speed = data.readShort();
                itemDefs[i].reward = data.readInt();
                String tempString = data.readUTF();
                String[] tempStringArray = DrawUtil.split(tempString, ';');
                itemDefs[i].skillIds = new byte[tempStringArray.length];
                itemDefs[i].skillLevels = new byte[tempStringArray.length];
                itemDefs[i].skillRates = new short[tempStringArray.length];
                itemDefs[i].skillCooldowns = new short[tempStringArray.length];
                for (int j = 0; j < tempStringArray.length; j++)
                {
                    // Each skill entry must carry four comma fields (id, level, rate, cooldown).
                    // Fewer fields or non-numeric text throws an unchecked exception that the
                    // IOException handler below does not catch.
                    String[] tempStringArray2 = DrawUtil.split(tempStringArray[j], ',');
                    itemDefs[i].skillIds[j] = java.lang.Byte.parseByte(tempStringArray2[0]);
                    itemDefs[i].skillLevels[j] = java.lang.Byte.parseByte(tempStringArray2[1]);
                    itemDefs[i].skillRates[j] = java.lang.Short.parseShort(tempStringArray2[2]);
                    itemDefs[i].skillCooldowns[j] = java.lang.Short.parseShort(tempStringArray2[3]);
                }
                // Only a stored byte of exactly 1 marks the record elite; any other value reads as
                // false.
                itemDefs[i].elite = data.readByte() == 1;
                itemDefs[i].aiType = data.readByte();
                String tempString2 = data.readUTF();
                String[] tempStringArray3 = DrawUtil.split(tempString2, ';');
                itemDefs[i].dropIds = new byte[tempStringArray3.length];
                itemDefs[i].dropRates = new byte[tempStringArray3.length];
                for (int j = 0; j < tempStringArray3.length; j++)
                {
                    // A drop entry without a rate keeps the array default of 0.
                    String[] tempStringArray4 = DrawUtil.split(tempStringArray3[j], ',');
                    itemDefs[i].dropIds[j] = java.lang.Byte.parseByte(tempStringArray4[0]);
                    if (tempStringArray4.length > 1)
                    {
                        itemDefs[i].dropRates[j] = java.lang.Byte.parseByte(tempStringArray4[1]);
                    }
                }
                itemDefs[i].spriteId = data.readShort();
            }
        }catch(IOException err){
            err.printStackTrace();
        }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * Each record holds an id byte, an unused text field, the name, a property list, stats, three
     * effect strings and a quality byte.
     */
    private void loadItems(String path){
        InputStream in=null;
        DataInputStream data=null;
        try{
            in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
            int nCount = data.readInt();
            aItems = new StageSet[nCount];
            for (int i = 0; i < aItems.length; i++)
            {
                aItems[i]=new StageSet();
                aItems[i].id = data.readByte();
                // this text entry is read but not kept
                data.readUTF();
                aItems[i].name = data.readUTF();
                String tempString = data.readUTF();
                String[] tempStringArray = DrawUtil.split(tempString, ';');
                aItems[i].propertyNames = new String[tempStringArray.length];
                aItems[i].propertyValues = new String[tempStringArray.length];
                for (int j = 0; j < tempStringArray.length; j++)
                {
                    String[] tempStringArray2 = DrawUtil.split(tempStringArray[j], ',');
                    aItems[i].propertyNames[j] = tempStringArray2[0];
                    if (tempStringArray2.length > 1)
                    {
                        aItems[i].propertyValues[j] = tempStringArray2[1];
                    }
                    else
                    {
                        aItems[i].propertyValues[j] = "0";
                    }
                }
                aItems[i].attack = data.readShort();
                aItems[i].defense = data.readShort();
                aItems[i].hitRate = data.readShort();
                aItems[i].dodgeRate = data.readShort();
                aItems[i].price = data.readInt();
                aItems[i].durability = data.readShort();
                aItems[i].level = data.readByte();
                aItems[i].critRate = data.readShort();
                aItems[i].speed = data.readShort();
                String tempString2 = data.readUTF();
                // The first and third effect strings take up to three fields (type, value, param),
                // but the second takes only two. A field that is absent leaves that member
                // unassigned by this loader.
                String[] tempStringArray3 = DrawUtil.split(tempString2, ',');
                aItems[i].firstEffectType = java.lang.Byte.parseByte(tempStringArray3[0]);
                if (tempStringArray3.length > 1)
                {
                    aItems[i].firstEffectValue = java.lang.Short.parseShort(tempStringArray3[1]);
                }
                if (tempStringArray3.length > 2)
                {
                    aItems[i].firstEffectParam = java.lang.Short.parseShort(tempStringArray3[2]);
                }
                String tempString3 = data.readUTF();
                String[] tempStringArray4 = DrawUtil.split(tempString3, ',');
                aItems[i].secondEffectType = java.lang.Byte.parseByte(tempStringArray4[0]);
                if (tempStringArray4.length > 1)
                {
                    aItems[i].secondEffectValue = java.lang.Short.parseShort(tempStringArray4[1]);
                }
                String tempString4 = data.readUTF();
                String[] tempStringArray5 = DrawUtil.split(tempString4, ',');
                aItems[i].thirdEffectType = java.lang.Byte.parseByte(tempStringArray5[0]);
                if (tempStringArray5.length > 1)
                {
                    aItems[i].thirdEffectValue = java.lang.Short.parseShort(tempStringArray5[1]);
                }
                if (tempStringArray5.length > 2)
                {
                    aItems[i].thirdEffectParam = java.lang.Short.parseShort(tempStringArray5[2]);
                }
                aItems[i].quality = data.readByte();
            }
        }catch(IOException err){
            err.printStackTrace();
        }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void loadTerrain(String path){
        InputStream in=null;
    DataInputStream data=null;
    try{
             in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
        int nCount = data.readInt();
        anItems = new BossSet[nCount];
        for (int i = 0; i < anItems.length; i++)
        {
            anItems[i]=new BossSet();
            anItems[i].id = data.readByte();
            anItems[i].name = data.readUTF();
            anItems[i].description = data.readUTF();
            anItems[i].kind = data.readByte();
            anItems[i].level = data.readByte();
            String tempString4 = data.readUTF();
            // In this table the first effect takes two fields, and the second and third take
            // three.
            String[] tempStringArray5 = DrawUtil.split(tempString4, ',');
            anItems[i].firstEffectType = java.lang.Byte.parseByte(tempStringArray5[0]);
            if (tempStringArray5.length > 1)
            {
                anItems[i].firstEffectValue = java.lang.Short.parseShort(tempStringArray5[1]);
            }
            String tempString2 = data.readUTF();
            String[] tempStringArray3 = DrawUtil.split(tempString2, ',');
            anItems[i].secondEffectType = java.lang.Byte.parseByte(tempStringArray3[0]);
            if (tempStringArray3.length > 1)
            {
                anItems[i].secondEffectValue = java.lang.Short.parseShort(tempStringArray3[1]);
            }
            if (tempStringArray3.length > 2)
            {
                anItems[i].secondEffectParam = java.lang.Short.parseShort(tempStringArray3[2]);
            }
            String tempString3 = data.readUTF();
            String[] tempStringArray4 = DrawUtil.split(tempString3, ',');
            anItems[i].thirdEffectType = java.lang.Byte.parseByte(tempStringArray4[0]);
            if (tempStringArray4.length > 1)
            {
                anItems[i].thirdEffectValue = java.lang.Short.parseShort(tempStringArray4[1]);
            }
            if (tempStringArray4.length > 2)
            {
                anItems[i].thirdEffectParam = java.lang.Short.parseShort(tempStringArray4[2]);
            }
            anItems[i].price = data.readInt();
                }
                }catch(IOException err){
                err.printStackTrace();
                }finally{
                try {
                if (data != null) data.close();
                } catch (IOException ex) {
                ex.printStackTrace();
                }
                try {
                if (in != null) in.close();
                } catch (IOException ex) {
                ex.printStackTrace();
                }
                }
    }
    
     /**
      * Each record ends with a stack limit byte, read after the three effect strings.
      */
     private void loadMaps(String path){
                InputStream in=null;
    DataInputStream data=null;
    try{
           in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
        int nCount = data.readInt();
        bItems = new ItemSet[nCount];
        for (int i = 0; i < bItems.length; i++)
        {
            bItems[i] = new ItemSet();
            bItems[i].id = data.readByte();
            bItems[i].name = data.readUTF();
            bItems[i].kind = data.readByte();
            bItems[i].iconName = data.readUTF();
            bItems[i].description = data.readUTF();
            bItems[i].price = data.readInt();
            bItems[i].attack = data.readShort();
            bItems[i].defense = data.readShort();
            bItems[i].hitRate = data.readShort();
            bItems[i].dodgeRate = data.readShort();
            bItems[i].critRate = data.readShort();
            bItems[i].level = data.readByte();
            bItems[i].quality = data.readByte();
            String tempString4 = data.readUTF();
            String[] tempStringArray5 = DrawUtil.split(tempString4, ',');
            bItems[i].firstEffectType = java.lang.Byte.parseByte(tempStringArray5[0]);
            if (tempStringArray5.length > 1)
            {
                bItems[i].firstEffectValue = java.lang.Short.parseShort(tempStringArray5[1]);
            }
            String tempString2 = data.readUTF();
            String[] tempStringArray3 = DrawUtil.split(tempString2, ',');
            bItems[i].secondEffectType = java.lang.Byte.parseByte(tempStringArray3[0]);
            if (tempStringArray3.length > 1)
            {
                bItems[i].secondEffectValue = java.lang.Short.parseShort(tempStringArray3[1]);
            }
            if (tempStringArray3.length > 2)
            {
                bItems[i].secondEffectParam = java.lang.Short.parseShort(tempStringArray3[2]);
            }
            String tempString3 = data.readUTF();
            String[] tempStringArray4 = DrawUtil.split(tempString3, ',');
            bItems[i].thirdEffectType = java.lang.Byte.parseByte(tempStringArray4[0]);
            if (tempStringArray4.length > 1)
            {
                bItems[i].thirdEffectValue = java.lang.Short.parseShort(tempStringArray4[1]);
            }
            if (tempStringArray4.length > 2)
            {
                bItems[i].thirdEffectParam = java.lang.Short.parseShort(tempStringArray4[2]);
            }
            bItems[i].maxStack = data.readByte();
        }
    }catch(IOException err){
            err.printStackTrace();
   }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
   }
 }
     
     /**
      * Each record is fixed-width apart from its two UTF strings, with no delimited lists to
      * parse.
      */
     private void loadEffects(String path){
          InputStream in=null;
          DataInputStream data=null;
         try{
               in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
        int nCount = data.readInt();
        buffDefs = new EnemyType[nCount];
        for (int i = 0; i < buffDefs.length; i++)
        {
            buffDefs[i] = new EnemyType();
            buffDefs[i].id = data.readByte();
            buffDefs[i].name = data.readUTF();
            buffDefs[i].kind = data.readByte();
            buffDefs[i].description = data.readUTF();
            buffDefs[i].cost = data.readInt();
            buffDefs[i].duration = data.readByte();
            buffDefs[i].interval = data.readByte();
            buffDefs[i].power = data.readByte();
            buffDefs[i].chance = data.readByte();
            buffDefs[i].iconId = data.readShort();
            buffDefs[i].level = data.readByte();
        }    
             }catch(IOException err){
            err.printStackTrace();
   }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
   }
     
     }
    
    /**
     * Clears all per-scene lists and then puts the player, and the ally if present, back as the
     * only active sprites.
     */
    private void resetObjects(){
          Sprite tempActor;
            for (int i = 0; i < activeActors.size(); i++)
            {
                tempActor = (Sprite)activeActors.elementAt(i);
                // Only sprites whose state is neither 0 nor 9 are released. Null slots are
                // skipped.
                if (tempActor!=null && tempActor.state != 0&& tempActor.state != 9)
                {
                    // Release has to happen before the list is cleared, because the list is what
                    // gives access to the sprites here.
                    tempActor.release();
                }
            }
            FontCache.cache.clear();
            activeActors.removeAllElements();
            dialogs.removeAllElements();
            clickableObjects.removeAllElements();
            enemies.removeAllElements();
            effects.removeAllElements();
            effects2.removeAllElements();
            eventQueue.removeAllElements();
            bullets.removeAllElements();
            actorList.removeAllElements();
            // The player is added back after the clear so it stays active. Its status and position
            // are reset after it is registered.
            addSprite((Sprite)player);
            player.resetStatus();
            player.resetPosition();
            if (allyActor != null) addSprite((Sprite)allyActor);
    }
    
    /**
     * basePath and actionRoot must be set before this runs, since every path is built from them.
     */
    private void loadSpriteSheets(){
        bannerImage = DrawUtil.loadImage(basePath + "shanghai" + ".p");
        baojiImage = DrawUtil.loadImage(basePath + "baoji" + ".p");
        frameImage = DrawUtil.loadImage(basePath + "huifu" + ".p");
        imgCoin = DrawUtil.loadImage(basePath + "lian" + ".p");
        // Each animation set gets a fresh one-element image array, so a later load cannot replace
        // an image an earlier set was given.
        Image[] images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "attack" + ".p");
        attackAnim = AnimSet.load(actionRoot + "attack" + ".n", images);
        images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "fire_e" + ".p");
        // The image and descriptor names differ here ("fire_e" image, "effect" frames). They are
        // paired only by this line.
        effectAnim = AnimSet.load(actionRoot + "effect" + ".n", images);
        images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "sprite" + ".p");
        fontBold = AnimSet.load(actionRoot + "sprite" + ".n", images);
        images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "bingdong" + ".p");
        animFrames = AnimSet.load(actionRoot + "bingdong" + ".n", images);
    }
}
