/*
 * Carries one content object, serialized as a short object-type number followed by the object's
 * own data. Reading picks the object class from a fixed switch on that number. Unknown numbers
 * fall back to a static registry filled by registerObjectType, whose class is instantiated by
 * reflection on the same stream. Writing emits the object's type number and then lets the object
 * write itself. When a number is unknown or a custom constructor fails, the packet is still
 * created but holds a null object.
 */
package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.bxml.BinaryXmlObject;
import com.dorvovik.content.Alert;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Countdown;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.FileInput;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.ImageInput;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PhotoAlbum;
import com.dorvovik.content.PhotoAlbumViewer;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.PollGraph;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.SMS;
import com.dorvovik.content.SectionLink;
import com.dorvovik.content.SpinButtonItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.Table;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.content.Ticker;
import com.dorvovik.content.VideoInput;
import com.dorvovik.content.VideoPlayer;
import com.dorvovik.content.XmlObject;
import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Content packet contains re4ctor content objects.
 *
 */
public class ContentObjectPacket extends ReactorPacket
{

	/**
	 * Map between content object type number and corresponding class.
	 */
	private static HashMap< Integer, Class > registeredObjectTypes = new HashMap< Integer, Class >();


	/**
	 * Registers a custom object type.
	 *
	 * @param type Type number.
	 * @param c Class corresponding to the type.
	 */
	public static void registerObjectType( int type, Class c )
	{
		// The map is shared by every packet in the process, and a second registration for the same
		// number replaces the first. Numbers already handled by the parsing switch never reach
		// this map, so registering one of them does not change how it is read.
		registeredObjectTypes.put( type, c );
	}


	/**
	 * Content object in the packet
	 */
	private ContentObject contentObject;

	/**
	 * Returns null when parsing met an unregistered type number or a custom class could not be
	 * constructed.
	 */
	public ContentObject getContentObject()
	{
		return contentObject;
	}


	/**
	 * Creates a ContentObjectPacket that contains the specified object.
	 *
	 * @param content_object object that should be added to the packet.
	 */
	public ContentObjectPacket( ContentObject content_object )
	{
		super( PACKET_TYPE_CONTENT_OBJECT );
		contentObject = content_object;
	}

	/**
	 * Creates a ContentObjectPacket by parsing the packet data from the specified input stream.
	 *
	 * @param in Input stream offering the packet data.
	 */
	public ContentObjectPacket( DataInputWrapper in )
	{
		super( PACKET_TYPE_CONTENT_OBJECT );
		// The type number is consumed before any object data, so each constructor below starts at
		// the first byte of its own payload.
		int object_type = in.readShort();
		switch( object_type )
		{
			case 1:
				contentObject = new Menu( in );
				break;
			case 2:
				contentObject = new TextBox( in );
				break;
			case 3:
				contentObject = new CommandObject( in );
				break;
			case 4:
				contentObject = new MenuItem( in );
				break;
			case 5:
				// TextInput, Form and ResourceObject receive the type number because one class
				// serves several numbers; for example, 10, 11 and 17 all build a ResourceObject.
				contentObject = new TextInput( in, 5 );
				break;
			case 6:
				contentObject = new ChoiceInput( in );
				break;
			case 7:
				contentObject = new TextInput( in, 7 );
				break;
			case 8:
				contentObject = new SectionLink( in );
				break;
			case 9:
				contentObject = new Form( in, 9 );
				break;
			case 10:
				contentObject = new ResourceObject( in, 10 );
				break;
			case 11:
				contentObject = new ResourceObject( in, 11 );
				break;
			case 12:
				contentObject = new PlatformRequest( in );
				break;
			case 13:
				contentObject = new SMS( in );
				break;
			case 15:
				contentObject = new ImageInput( in );
				break;
			case 16:
				contentObject = new VideoInput( in );
				break;
			case 17:
				contentObject = new ResourceObject( in, 17 );
				break;
			case 18:
				contentObject = new VideoPlayer( in );
				break;
			case 19:
				contentObject = new AudioInput( in );
				break;
			case 20:
				contentObject = new DateInput( in );
				break;
			case 21:
				contentObject = new CompositeTarget( in );
				break;
			case 22:
				contentObject = new Alert( in );
				break;
			case 23:
				contentObject = new Ticker( in );
				break;
			case 24:
				contentObject = new MultiChoiceInput( in );
				break;
			case 25:
				contentObject = new StringItem( in );
				break;
			case 26:
				contentObject = new ImageItem( in );
				break;
			case 27:
				contentObject = new StyleClass( in );
				break;
			case 28:
				contentObject = new PollGraph( in );
				break;
			case 30:
				contentObject = new Table( in );
				break;
			case 31:
				contentObject = new Countdown( in );
				break;
			case 32:
				contentObject = new FileInput( in );
				break;
			case 33:
				contentObject = new PhotoAlbum( in );
				break;
			case 34:
				contentObject = new PhotoAlbumViewer( in );
				break;
			case 35:
				contentObject = new SurveyObject( in );
				break;
			case 36:
				contentObject = new SpinButtonItem( in );
				break;
			case 38:
				contentObject = new XmlObject( in );
				break;
			case 39:
				contentObject = new BarcodeInput( in );
				break;
			case 42:
			{
				// Type 42 is always read as a generic binary XML object first and inspected
				// afterwards. If it qualifies as a grid question it is wrapped; otherwise the
				// plain BinaryXmlObject becomes the content.
				BinaryXmlObject bx = new BinaryXmlObject( in );
				if( GridQuestion.isGridQuestion( bx ) )
				{
					contentObject = new GridQuestion( bx );
				}
				else
				{
					contentObject = bx;
				}
				break;
			}
			default:
				Class c = registeredObjectTypes.get( object_type );
				if( c != null )
				{
					try
					{
						// A custom class must declare a constructor taking exactly one
						// DataInputWrapper, which reads the rest of the payload just as the
						// built-in constructors do.
						Constructor ctor = c.getDeclaredConstructor( new Class[] { DataInputWrapper.class } );
						contentObject = (ContentObject)( ctor.newInstance( new Object[] { in } ) );
					}
					catch( Exception e )
					{
						// Any reflection failure, including an exception thrown by the constructor
						// itself, is logged here and leaves contentObject null instead of failing
						// the whole packet.
						Console.println( "Could not create custom object", e );
					}
				}
				else
				{
					// With no registered class the remaining payload bytes are left unread, and
					// the packet carries no object.
					contentObject = null;
				}
				break;
		}
	}


	@Override
	public void writePacketData( DataOutputStream out )
		throws IOException
	{
		// Requires a non-null content object. The number written comes from the object itself, not
		// from how the packet was parsed.
		out.writeShort( contentObject.getObjectType() );
		contentObject.writeObjectToStream( out );
	}


}
