#!/usr/bin/env python3
"""Writes src/main/resources/<LANG>.bin, the text tables read by Game.loadTextPack.

Layout (big-endian): s16 R, R x {int from, int to} (group g = ids [from, to)), then s16 S,
S x {s16 len, len bytes UTF-8}. A string's index is its text id. The menu keeps groups
{1,3,4,0,5,6}, the game {1,2,3,7,6}; ids outside the kept groups read as "". Kept bytes
must stay below 32768. Labels say what the code shows each id for; DE, ES, FR and IT
carry the same English strings, but the few labels in TAGGED get the table's language code
in front ("DE Options"), so the table the game reads is visible.
"""
import os, struct

T = {
    0: "Sound", 1: "Enable sound?", 2: "Quick play", 3: "More games", 4: "Language",
    5: "English", 6: "Deutsch", 7: "Espa\u00f1ol", 8: "Fran\u00e7ais", 9: "Italiano",
    10: "Erase all progress?", 12: "Stop the cars", 13: "Records", 14: "Time:", 15: "Record:",
    16: "car", 17: "cars", 18: "Unlock the last chapter", 19: "Locked", 23: "Press any key",
    29: "Yes", 30: "No", 31: "Options", 32: "Exit", 33: "Select", 34: "OK", 35: "Back",
    36: "Sound", 37: "off", 38: "on", 39: "Reset game", 40: "Exit the game?", 41: "Loading...",
    42: "Pause", 43: "Paused", 44: "Resume", 45: "Quit", 46: "Restart",
    48: "Quit? This mission's progress is lost.", 49: "Reset", 50: "Reset all records?",
    51: "New record!", 52: "Challenge failed", 53: "Time to beat:",
    54: "Stop all the cars as fast as you can.", 67: "Mission failed. Try again!",
    68: "Busted! The police got you.", 69: "Caught! The others got there first.",
    70: "Not enough memory to save.", 71: "Retry", 72: "High scores",
    78: "Flyover 1", 79: "Flyover 2", 80: "Flyover 3", 82: "You win!", 83: "Mission failed!",
    84: "Busted!", 85: "Tutorial complete!", 86: "Mission complete!", 87: "Career",
    88: "Challenges", 89: "Help", 90: "How to play", 91: "Controls", 92: "About", 93: "Tips",
    96: "UP: gas. DOWN: brake, reverse. LEFT/RIGHT: steer. FIRE: nitro. Left soft key: pause.",
    97: "About this game", 98: "Tips: ten police hits and you are busted.",
    99: "Visit the website for more games?", 100: "Community", 101: "Rate this game",
    102: "Rating 1", 103: "Rating 2", 104: "Rating 3", 105: "Rating 4", 106: "Rating 5",
    107: "Your rating:", 109: "Welcome!", 110: "Welcome back!", 111: "Play as",
    112: "Not now", 113: "Register", 114: "Nickname:", 115: "Register a nickname",
    117: "Code:", 118: "Your score has been sent.", 119: "Connection failed. Try again later.",
    120: "Connecting, please wait...", 121: "Nickname registration", 122: "Skip",
    123: "No high scores yet.", 125: "Your rank:", 126: "You are not ranked yet.",
    127: "Community", 128: "Community", 129: "High scores", 131: "Recommended games",
    132: "Recommended games", 133: "Game lobby", 144: "Send your score now?",
    145: "Recommended games:", 146: "None available.", 147: "Register a nickname",
    148: "Register a nickname", 149: "Could not check your nickname.", 151: "Rate this game",
    152: "Thank you!", 154: "Challenge C", 155: "Challenge B", 156: "Challenge A",
    159: "Car 1", 160: "Car 2", 162: "Car 3", 163: "Car 4", 164: "Continue", 165: "Level",
    166: "Replay mission", 167: "Garage", 168: "Unlock the next chapter", 284: "Cars",
    285: "Paint shop", 288: "A new paint job costs money and cools down the police.",
    289: "Buy this paint job?", 290: "Not enough money!", 291: "Handling", 292: "Armour",
    293: "Speed", 294: "Stats", 295: "Selected", 296: "Choose",
    297: "Clear each mission's goal to earn $ and unlock chapters.", 298: "Leave mission",
    299: "Restart? This mission's progress is lost.", 300: "Lap trial: 3 laps.",
    301: "Checkpoint trial: take the checkpoints in order.",
    302: "Survive: more police every 30 seconds.", 303: "Ram the target cars to stop them.",
    304: "Reach the goal, or hold out until the time is up.", 305: "Reach the goal before the others.",
    306: "Reach the checkpoint.", 307: "Take the checkpoints in order.",
    308: "UP: gas. DOWN: brake. LEFT/RIGHT: steer. FIRE: nitro.", 309: "Race: finish first!",
    310: "Well done!", 311: "Reward:", 324: "Police! Ten hits and you are busted.",
    325: "Time's up!", 326: "GO!", 327: "Wrong way!", 328: "Pos", 329: "Lap",
}
T.update({i: "Rating %d" % (i - 133) for i in range(134, 144)})   # screen 55: 143 (sends 10) first
T.update({i: "Title %d" % i for i in range(55, 67)})             # chapter headers (58 is one)
T.update({i: "Text %d" % i for i in range(169, 284)})            # career/challenge table texts
T.update({55: "Chapter 1", 56: "Chapter 2",                       # GameScreen.eventTable / slotTable titles
          169: "Tutorial", 170: "Race", 171: "Ram the car", 172: "Checkpoints", 173: "Beat them to the goal",
          174: "Hold out", 175: "Briefing: stop the car that flees.", 176: "Stop the car",
          177: "Briefing: win this to open the next chapter.", 178: "Next chapter run",
          179: "News: the next chapter is open.", 180: "Race 2", 181: "Briefing: reach the first checkpoint.",
          182: "First checkpoint", 183: "Briefing: the last run.", 184: "Last run",
          185: "Tutorial: race your rival to the line.", 186: "Tutorial: the police are coming.",
          187: "Tutorial: follow the route.", 188: "Lap trial"})
# menu-only: 0 [0,29) 4 [100,169) 5 [284,297); both: 1 [29,100) 3 [169,284) 6 [297,312);
# game-only: 2 [324,330) 7 [312,324)
GROUPS = [(0, 29), (29, 100), (324, 330), (169, 284), (100, 169), (284, 297), (297, 312), (312, 324)]
N = 330
TAGGED = (0, 4, 31, 89, 41, 326)   # titles Sound, Language, Options, Help; Loading..., GO! (race)

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
os.makedirs(out, exist_ok=True)
for lang in ("EN", "DE", "ES", "FR", "IT"):
    data = struct.pack(">h", len(GROUPS)) + b"".join(struct.pack(">ii", a, b) for a, b in GROUPS)
    data += struct.pack(">h", N)
    for i in range(N):
        s = T.get(i, "")
        if lang != "EN" and i in TAGGED:
            s = lang + " " + s
        s = s.encode("utf-8")
        data += struct.pack(">h", len(s)) + s
    with open(os.path.join(out, lang + ".bin"), "wb") as f:
        f.write(data)
