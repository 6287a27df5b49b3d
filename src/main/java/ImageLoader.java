/*
 * Keeps static caches of decoded images and parsed animations, so repeated requests share one
 * object until it is released. Images are addressed by their index in IMAGE_NAMES, either directly
 * or through the first index whose path matches. Paths containing ".plte" are built by
 * loadImageFile, which patches palette bytes into a base PNG before decoding. getAnim joins the
 * two: it parses "/<name>.anim" into an AnimData with the named sheet and wraps it in a fresh
 * AnimPlayer. Each loader reports a failure by printing the stack trace and returning null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    public static Image getImage(int i)
    {
        try
        {
            // The cache key is the index written as a decimal string, so index 5 is stored under
            // "5"; getPaletteImage uses the same key space.
            if(IMAGE_CACHE.containsKey((new StringBuffer()).append(i).toString()))
                return (Image)IMAGE_CACHE.get((new StringBuffer()).append(i).toString());
            // A failed decode ends in a printed trace and a null result, and nothing is cached, so
            // the next call tries again.
            Image image = Image.createImage(IMAGE_NAMES[i]);
            IMAGE_CACHE.put((new StringBuffer()).append(i).toString(), image);
            return image;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public static Image getPaletteImage(byte id)
    {
        Image image;
        try
        {
        
        if(IMAGE_CACHE.containsKey((new StringBuffer()).append(id).toString()))
            return (Image)IMAGE_CACHE.get((new StringBuffer()).append(id).toString());
        // A null from loadImageFile makes Hashtable.put throw NullPointerException, and the catch
        // turns that into a null return with nothing cached.
        image = loadImageFile(IMAGE_NAMES[id]);
        IMAGE_CACHE.put((new StringBuffer()).append(id).toString(), image);
        return image;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static Image getImageByName(String s)
    {
        int i;
        try
        {
            // indexOf > 0 requires ".plte" after the first character, which holds for the leading
            // "/" of every table path.
            if(s.indexOf(".plte") > 0)
            {
                // An unknown path makes indexOfImageName throw, and the catch below turns that
                // into null.
                i = indexOfImageName(s);
                if(i == -1)
                    return null;
                return getPaletteImage((byte)i);
            }
            i = indexOfImageName(s);
            if(i == -1)
                return null;
            return getImage(i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void removeImage(int i)
    {
        // Only the cache entry is dropped; callers already holding the Image keep it.
        IMAGE_CACHE.remove((new StringBuffer()).append(i).toString());
    }

    public static void removeImageByName(String s)
    {
        try
        {
            int i = indexOfImageName(s);
            // Removing by name clears only the first index whose path matches: "/roleB0.png"
            // removes key "46" but not an image cached under 70 or 106.
            IMAGE_CACHE.remove((new StringBuffer()).append(i).toString());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static AnimPlayer getAnim(String s, String imagePath)
    {
        // Everything up to and including the first "/" is cut, so "/e3" and "e3" both read
        // "/e3.anim" and share the cache key "e3".
        int i = s.indexOf("/");
        if(i >= 0)
            s = s.substring(i + 1);
        AnimPlayer animPlayer = null;
        // Palette-sheet animations bypass ANIM_CACHE, so each call rereads the .anim file, though
        // the sheet itself still comes from IMAGE_CACHE.
        if(imagePath.indexOf(".plte") > 0)
        {
            try
            {
                AnimData animData = new AnimData();
                animData.loadAnimWithSheet((new StringBuffer()).append("/").append(s).append(".anim").toString(),getImageByName(imagePath));
                animPlayer = new AnimPlayer(animData);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return animPlayer;
        }
        AnimData animData;
        // Cached AnimData is shared by every player built from it; each call still wraps it in a
        // new AnimPlayer.
        if(ANIM_CACHE.containsKey(s))
        {
            animData = (AnimData)ANIM_CACHE.get(s);
            animPlayer = new AnimPlayer(animData);
        }
        else
            try
            {
                animData = new AnimData();
                // The sheet is looked up before the .anim file is parsed. If the path is not in
                // IMAGE_NAMES the sheet is null, and the AnimData is still built and cached with
                // it.
                animData.loadAnimWithSheet((new StringBuffer()).append("/").append(s).append(".anim").toString(), getImageByName(imagePath));
                animPlayer = new AnimPlayer(animData);
                ANIM_CACHE.put(s, animData);
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }

        return animPlayer;
    }

    public static void releaseAnim(String s)
    {
        ANIM_CACHE.remove(s);
        if(s == "e5")
            s = "e4";
        else if(s == "e9")
            s = "e8";
        // The image removed is "/<name>.png"; a name with no such entry in IMAGE_NAMES only prints
        // the thrown exception.
        removeImageByName((new StringBuffer()).append("/").append(s).append(".png").toString());
    }

    public static void clearCache()
    {
        ANIM_CACHE.clear();
        IMAGE_CACHE.clear();
    }

    static int indexOfImageName(String s)
        throws Exception
    {
        // Linear search returning the first match, so for paths listed twice the lower index wins.
        for(int i = 0; i < IMAGE_NAMES.length; i++)
            if(IMAGE_NAMES[i].equals(s))
                return i;

        throw new Exception("IMAGE_NAMES 中没有此图片");
    }

    public static Image loadImageFile(String s)
    {
        Image image = null;
        try
        {
            // palette bytes are written over the base PNG starting at this offset
            byte paletteOffset = 41;
            String s1 = "";
            int i = 0;
            int j = 0;
            // Paths starting with "/" resolve from the resource root of the game's own loader; a
            // String's class would search the JVM's own module on Java 9 and later.
            Class resourceClass = ImageLoader.class;
            // The first stream is a small descriptor: a UTF base name whose last character is
            // dropped, the base PNG's byte length, the palette's byte length, then the palette
            // bytes.
            InputStream inputstream = resourceClass.getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            s1 = datainputstream.readUTF();
            s1 = s1.substring(0, s1.length() - 1);
            j = datainputstream.readInt();
            i = datainputstream.readInt();
            byte paletteData[] = new byte[i];
            datainputstream.readFully(paletteData, 0, paletteData.length);
            inputstream.close();
            // The base image is the resource "/<name>.png", built from the trimmed name.
            inputstream = resourceClass.getResourceAsStream((new StringBuffer()).append("/").append(s1).append(".png").toString());
            byte pngData[] = new byte[j];
            // readFully needs at least the declared number of bytes; a shorter resource throws
            // EOFException and the method returns null.
            new DataInputStream(inputstream).readFully(pngData);
            // The palette overwrites bytes from the fixed offset onward, so offset plus palette
            // length must fit within the PNG length, or arraycopy throws and null is returned.
            System.arraycopy(paletteData, 0, pngData, paletteOffset, paletteData.length);
            datainputstream = null;
            image = Image.createImage(pngData, 0, pngData.length);
            inputstream.close();
            inputstream = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    public static final short shortIds1[];
    public static final byte byteIds1[];
    public static final byte byteIds2[];
    public static final byte byteIds3[];
    public static final short shortIds2[];
    public static final byte byteIds4[];
    public static final byte byteIds5[];
    public static final byte byteIds6[];
    public static final byte byteIds7[];
    public static final byte byteIds8[];
    public static final byte byteIds9[];
    public static Hashtable IMAGE_CACHE = new Hashtable();
    /**
     * Keyed by the animation name after getAnim strips the slash, holding AnimData.
     */
    public static Hashtable ANIM_CACHE = new Hashtable();
    public static String IMAGE_NAMES[];
    public static String EMPTY_NAMES[] = new String[0];
    static
    {
        // Index order is the image id used throughout. Several paths appear more than once, such
        // as "/roleB0.png" at 46, 70 and 106, and each index gets its own cache entry.
        IMAGE_NAMES = (new String[] 
                {
            // id  0
            "/m_r0.png", "/m_r1.png", "/m_r2.png", "/m_r3.png", "/m_r4.png", "/button.png",
            // id  6
            "/Brace.png", "/roleheadbg.png", "/rolehead0.png", "/rolehead1.png", "/rolehead2.png", "/number.png",
            // id  12
            "/goods_selected.png", "/rolename0.png", "/rolename1.png", "/rolename2.png", "/imgwz.png", "/skill.png",
            // id  18
            "/leftitembg.png", "/leftitemwz.png", "/leftitemclose.png", "/goods_itembg.png", "/goods_itembg1.png", "/zhuangbei.png",
            // id  24
            "/daoju.png", "/qita.png", "/dengji.png", "/shengming.png", "/neili.png", "/roletrench.png",
            // id 30
            "/gongji.png", "/fangyu.png", "/sudu.png", "/jia.png", "/jian.png", "/mainRole.png",
            // id 36
            "/a8.png", "/cover_bg.png", "/cover_border.png", "/cover_yun.png", "/cover_pb.png", "/cover_pb2.png",
             // id 42
            "/cover_title_bg.png", "/cover_title.png", "/select.png", "/e1.png", "/roleB0.png", "/roleB1.png",
             // id 48
            "/roleB2.png", "/battleUI.png", "/battle_bottom_bg.png", "/role_head0.png", "/role_head1.png", "/role_head2.png",
            // id 54
            "/hp.png", "/hp_k.png", "/mp.png", "/mp_k.png", "/role_name0.png", "/role_name1.png",
            // id 60
            "/role_name2.png", "/enemy_head.png", "/allhp.png", "/allmp.png", "/battlehead0.png", "/battlehead1.png",
            // id 66
            "/battlehead2.png", "/battlehead3.png", "/skillB.png", "/e0.png", "/roleB0.png", "/roleB1.png",
             // id 72
            "/roleB2.png", "/battleUI.png", "/a21.png", "/fnpc.png", "/a8.png", "/e0_p0.plte",
            // id 78
            "/a0.png", "/look.png", "/miss.png", "/num.png", "/bisha_huo.png", "/bisha_mo.png",
             // id 84
            "/bisha_zi.png", "/buff.png", "/e2.png", "/e3.png", "/e4.png", "/e5.png",
            // id 90
            "/e6.png", "/e7.png", "/e8.png", "/e9.png", "/e10.png", "/e11.png",
            // id 96
            "/e12.png", "/e13.png", "/money.png", "/role_head3.png", "/role_head4.png", "/role_head5.png",
            // id 102
            "/role_head6.png", "/role_head7.png", "/skillB.png", "/e0.png", "/roleB0.png", "/roleB1.png",
            // id 108
            "/roleB2.png", "/battleUI.png", "/a21.png", "/fnpc.png", "/a8.png", "/e0_p0.plte",
            // id 114
            "/a0.png", "/a1.png", "/a2.png", "/a3.png", "/a4.png", "/a5.png",
            // id 120
            "/a6.png", "/a7.png", "/a8.png", "/a9.png", "/a10.png", "/a11.png",
            // id 126
            "/a12.png", "/a13.png", "/a14.png", "/a15.png", "/a16.png", "/a17.png",
            // id 132
            "/a18.png", "/a19.png", "/a20.png", "/a21.png", "/a22.png", "/a23.png",
            // id 138
            "/a24.png", "/a25.png", "/a26.png", "/look.png", "/box.png", "/png0.png",
            // id 144
            "/png1.png", "/yun.png", "/mjh.png", "/map.png", "/icon1.png", "/icon2.png",
            // id 150
            "/icon3.png", "/night.png", "/e14.png", "/a23.png", "/a24.png", "/a25.png",
            // id 156
            "/a27.png", "/a28.png", "/role_head5.png", "/a29.png", "/a30.png", "/a31.png",
            // id 162
            "/png1.png", "/loading.png", "/moneyimg.png", "/goldimg.png", "/map_l.png", "/map_r.png",
            // id 168
            "/xiayiji.png", "/jianjie.png", "/caozuo.png", "/guanyu.png", "/dangan.png", "/baoji.png",
            // id 174
            "/shouzhi.png", "/battlehead4.png", "/battlehead5.png", "/battlehead6.png", "/goods.png", "/skill.png",
            // id 180
            "/a32.png", "/a33.png", "/a34.png", "/a35.png", "/a36.png", "/a37.png",
            // id 186
            "/battle0.png", "/ff.png"
                });
        shortIds1 = (new short[]
                        {64, 65, 66, 67,   175, 176, 177});
        byteIds1 = (new byte[]
                {
                    8, 9, 10
                    });
        byteIds2 = (new byte[]
                {
                    13, 14, 15
                    });
        byteIds3 = (new byte[]
                {
                    23, 24, 25
                    });
        shortIds2 = (new short[]
                {
                    26, 27, 28 ,168
                    });
        byteIds4 = (new byte[]
                {
                    30, 31, 32
                    });
        byteIds5 = (new byte[]
                {
                    33, 34
                    });
        byteIds6 = (new byte[]
                {
                    40,41
                    });
        byteIds7 = (new byte[]
                {
                    58,59,  60
                    });
        byteIds8 = (new byte[]
                {
                    54,55
                    });
        byteIds9 = (new byte[]
                {
                    56,57
                    });
    }
}
