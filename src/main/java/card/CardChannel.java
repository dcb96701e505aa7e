package card;

import apdu.ApduCommand;
import apdu.ResponseApdu;

/**
 * Sends one command to the card and returns its answer.
 */
public interface CardChannel {
    ResponseApdu transmit(ApduCommand command);
}
