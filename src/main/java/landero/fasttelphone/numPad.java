/*
 * Shows a keypad during a call and turns each key press into a DTMF tone on the call stored in
 * ft2100SipService, closing with result 1 when the back key is pressed. Tone keys do nothing when
 * no call is stored or the call is not in progress. An intent carrying finish=true closes an
 * instance that is already running.
 */
package landero.fasttelphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class numPad extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.numpad);
	}
	
	@Override
	protected void onNewIntent(Intent i) 
	{
	        // Lets another component close a running keypad by sending it an intent with finish
	        // set to true.
	        boolean finish = i.getBooleanExtra("finish", false);
	        if(finish) 
	        {
	        	finish();
	        }
	}

	@Override
	public void onDestroy() 
	{
	        super.onDestroy();
	}
	
	/**
	 * Click handler bound from the layout. The back key is checked before any call state, so it
	 * closes the keypad even with no call.
	 */
	public void onNumPadButtonPressed (View v)
	{
		if(v.getId() == R.id.Retour)
		{
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("result", 1);
	        setResult(1);
			finish();        
		}
		else
		{
			
			if(ft2100SipService.getSipCall() != null)
			{
		        if(ft2100SipService.getSipCall().isInCall())
		        {
					// sendDtmf takes tone codes from 0 to 15. The star key sends 10, the hash key
					// sends 11, each digit key sends its own value, and the 00 key sends a single
					// 0.
					switch(v.getId()) 
					{
					        case R.id.DigitStar:
					        	ft2100SipService.getSipCall().sendDtmf(0xA);
					        	break;
					        case R.id.DigitHash:
					        	ft2100SipService.getSipCall().sendDtmf(0xB);
					        	break;
					        case R.id.Digit3:
					        	ft2100SipService.getSipCall().sendDtmf(0x3);
					            break;
					        case R.id.Digit2:
					        	ft2100SipService.getSipCall().sendDtmf(0x2);
					            break;
					        case R.id.Digit1:
					        	ft2100SipService.getSipCall().sendDtmf(0x1);
					            break;
					        case R.id.Digit6:
					        	ft2100SipService.getSipCall().sendDtmf(0x6);
					            break;
					        case R.id.Digit5:
					        	ft2100SipService.getSipCall().sendDtmf(0x5);
					            break;
					        case R.id.Digit4:
					        	ft2100SipService.getSipCall().sendDtmf(0x4);
					            break;
					        case R.id.Digit9:
					        	ft2100SipService.getSipCall().sendDtmf(0x9);
					            break;
					        case R.id.Digit8:
					        	ft2100SipService.getSipCall().sendDtmf(0x8);
					            break;
					        case R.id.Digit7:
					        	ft2100SipService.getSipCall().sendDtmf(0x7);
					            break;
					        case R.id.Digit00:
					        	ft2100SipService.getSipCall().sendDtmf(0x0);
					            break;
					        case R.id.Retour:
					            Intent returnIntent = new Intent();
					            returnIntent.putExtra("result", 1);
					            setResult(1);
								finish();
					            break;
			
					}
		        }
			}
		}
	}
}
