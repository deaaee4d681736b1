"""Chunk 4 (id 32772): the sound table (AudioManager.track / play).

Slot 2k is the Integer sound id, slot 2k+1 the sound (MediaPlayer kind 3; Sound kind 0 = MIDI).
Ids the code plays: -32 and -88, the effects GameLogic.keyRoll plays (audioManager().play) when
the dice are stopped.  The sounds are short generated tones, as standard MIDI files (one track,
a few notes): MIDI plays on every host (MicroEmulator's WAV player needs an audio device, the
MIDI one makes and starts its Player without one).
"""

import struct

from resources import *

TICKS = 480          # per quarter note; the default tempo is 120 bpm, so 480 ticks = 0.5 s


def _vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7f) | 0x80)
        n >>= 7
    return bytes(out)


def tone(notes, ticks=160, program=80, velocity=100):
    """MIDI file bytes: the notes (MIDI numbers) one after the other, ticks each."""
    ev = _vlq(0) + bytes([0xC0, program])
    for note in notes:
        ev += _vlq(0) + bytes([0x90, note, velocity]) + _vlq(ticks) + bytes([0x80, note, 0])
    ev += _vlq(0) + bytes([0xFF, 0x2F, 0])
    track = b'MTrk' + struct.pack('>I', len(ev)) + ev
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS) + track


SOUNDS = [
    (-32, tone([76])),             # dice stopped
    (-88, tone([76, 81])),         # dice stopped, level placed
]


def define(pack):
    slots = []
    for sid, data in SOUNDS:
        slots += [Int(sid), Sound(data, kind=0)]
    pack.chunk(4, slots)
