#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources (python3, stdlib only).

Images are flat-colour PNGs (named .xml as the loaders ask), music is a few MIDI notes,
level maps are the binary layout the level loader reads, tables are in ResourceReader's
text format and pages in the .uid format of ScreenUtil. Run from anywhere:
    python3 tools/gen_resources.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Tables copied from GameState.java (same order and meaning).
SPRITE_W = [19, 19, 24, 27, 25, 33, 26, 12, 39, 30, 32, 37, 18, 35, 19, 63, 16, 16, 44, 28, 28, 18, 49, 29, 23]
SPRITE_H = [39, 39, 35, 35, 35, 41, 22, 21, 26, 26, 30, 45, 16, 42, 42, 78, 27, 27, 75, 39, 40, 22, 53, 43, 45]
LEVEL_TYPES = [1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 1, 3, 1,
               2, 3, 4, 5]
STAGE_FRAMES = [[4, 6, 7, 22]] * 5 + [[9]] + [[0, 2, 4, 22]] * 5 + [[12]] + [[5, 8, 9, 22]] * 5 + [[11]] + \
    [[5, 10, 22]] * 5 + [[13, 14, 15]] + [[2, 3, 22]] + [[0, 1, 3, 22]] * 4 + [[16], [16], [17, 18, 19, 20, 21], [11],
                                                                             [], [], [], [], [0]]
FRAME_COUNTS = [10, 11, 11, 10, 12, 7]
RADII = [23, 23, 23, 32, 0, 0, 26, 0, 15, 24, 38, 26, 38]   # enemyRadii: monster attack range by type
# animEvents: frame times of types 13..15 (slots 15..17) by action; a listed action holds one frame.
TIMED = {15: {14, 16, 18, 20, 21, 22, 23}, 16: {1, 18, 20, 25}, 17: {1, 14, 16, 25}}
TILE = 12
ACTIONS = 26


def out(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    if isinstance(data, str):
        data = data.encode('utf-8')
    with open(full, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images
def png(w, h, rgb, alpha=255):
    """Flat colour with a darker one-pixel border, RGBA."""
    dark = tuple(c // 2 for c in rgb)
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = dark if x in (0, w - 1) or y in (0, h - 1) else rgb
            row += bytes(c) + bytes([alpha])
        rows.append(bytes(row))
    raw = zlib.compress(b''.join(rows), 9)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', raw) + chunk(b'IEND', b'')


def img(name, w, h, rgb, alpha=255):
    out(name + '.xml', png(w, h, rgb, alpha))


def imgs(name, n, w, h, rgb, alpha=255):
    for i in range(n):
        img('%s/%d' % (name, i), w, h, rgb, alpha)


HERO_SHEET_W = 40     # clip 0 = body at x 0, clip 115 = weapon at x 20 (see rwclick0)


def images():
    img('/sp', 240, 320, (30, 30, 60))
    img('/logo1', 160, 60, (200, 160, 40))
    img('/jian', 16, 10, (200, 200, 200))  # the help page's more-rows arrow, drawn turned at x 115
    imgs('/jm', 10, 48, 24, (90, 90, 160))
    for i in [0, 1, 2] + list(range(8, 31)):
        img('/bianMap/%d' % i, 24, 24, (140, 100, 60))
    imgs('/wz', 2, 16, 16, (250, 250, 0))
    imgs('/number1', 10, 8, 11, (255, 255, 255))
    imgs('/xue', 9, 24, 6, (220, 30, 30))
    img('/fm/0', 240, 320, (20, 40, 80))
    for i in range(1, 13):
        img('/fm/%d' % i, 32, 32, (60 + 15 * i, 80, 120))  # title icons told apart by colour
    img('/hero', HERO_SHEET_W, SPRITE_H[0], (40, 120, 255))
    img('/guang', 16, 16, (255, 255, 160), 160)
    img('/tx', 16, 16, (255, 200, 0), 200)
    img('/b1', 240, 87, (70, 110, 70))
    img('/b5', 48, 60, (90, 70, 110))
    for t in range(1, 6):
        for i in range(FRAME_COUNTS[t - 1]):
            img('/f%d/%d' % (t, i), TILE, TILE, (120 + 20 * t, 100, 60) if i >= 2 else (90, 90, 90))
    for slot in [2] + list(range(5, 16)) + [18]:
        w = max(SPRITE_W[s] for s in (2, 3, 4)) if slot == 2 else max(SPRITE_W[slot], 1)
        h = SPRITE_H[slot] if slot != 15 else max(SPRITE_H[15:18])
        img('/%d' % slot, w, h, (220, 60, 60))
    for slot in range(19, 25):
        img('/%d' % slot, SPRITE_W[slot], SPRITE_H[slot], (60, 200, 90))
    imgs('/qt', 18, 16, 16, (200, 200, 255))
    imgs('/num', 11, 10, 13, (255, 255, 255))
    img('/num', 100, 13, (255, 255, 255))
    imgs('/daoju', 15, 20, 20, (200, 140, 40))
    img('/bao', 30, 20, (160, 110, 50))
    img('/smallMap/0', 176, 200, (60, 90, 60))
    for i in range(1, 10):
        img('/smallMap/%d' % i, 16, 16, (250, 220, 120))


# ---------------------------------------------------------------- music
def midi(base):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'            # tempo 500000 us per beat
    for k, n in enumerate((0, 4, 7, 12)):
        ev += b'\x00' + bytes([0x90, base + n, 90]) + b'\x83\x60' + bytes([0x80, base + n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def music():
    for i in range(7):
        out('/%d.mid' % i, midi(60 + i))


# ---------------------------------------------------------------- level maps
# Header: width px, height px, section count, int (ignored). Sections 0..7 each: short count,
# then records {x short, y short, type byte} (no flag/parameter prefixes are needed here).
NO_EXTRA_COLUMN = {6, 12, 18, 20, 22, 24, 27, 30, 31, 33}
MAP_W, MAP_ROWS = 480, 28
FLOOR_Y = (MAP_ROWS - 2) * TILE       # top of the floor = bottom y of everything standing on it


def level_map(n):
    """Map file n (/map<n>.map) = stage index n-1; arena mode m >= 2 reads map 32+m (empty stage lists)."""
    stage = n - 1
    # maps 34..37 may be read in arena mode (no extra column), so they fill 40 columns either way
    cols = MAP_W // TILE + (0 if n in NO_EXTRA_COLUMN or 34 <= n <= 37 else 1)
    kinds = STAGE_FRAMES[stage]
    tiles = [(c * TILE, (r + 1) * TILE, 2) for r in (MAP_ROWS - 2, MAP_ROWS - 1) for c in range(cols)]
    tiles += [(0, (r + 1) * TILE, 2) for r in range(MAP_ROWS - 12, MAP_ROWS - 2)]      # left wall
    enemies = [(220 + 60 * i, FLOOR_Y, e) for i, e in enumerate(e for e in kinds if e <= 16)]
    items = [(100, FLOOR_Y, 0), (MAP_W - 70, FLOOR_Y, 31)]                          # potion, exit
    npcs = [(80 + 50 * i, FLOOR_Y, e - 17) for i, e in enumerate(e for e in kinds if e >= 17)]
    sections = [[], [], [], tiles, [], enemies, items, npcs]
    b = struct.pack('>hhhi', MAP_W, MAP_ROWS * TILE, len(sections), 0)
    for recs in sections:
        b += struct.pack('>h', len(recs))
        for x, y, t in recs:
            b += struct.pack('>hhb', x, y, t)
    return b


def maps():
    for n in range(1, 39):
        out('/map%d.map' % n, level_map(n))


# ---------------------------------------------------------------- number tables
def br(v):
    """Nested lists of ints -> braces, ResourceReader's number format."""
    if isinstance(v, list):
        return '{' + ' '.join(br(x) for x in v) + '}'
    return str(v)


def table(*tables):
    """One table per line group: the outer braces, then one row per line."""
    return ''.join('{' + '\n'.join(br(r) for r in t) + '}\n' for t in tables)


ATTACKS = range(13, 25)       # actions with an attack box (player combo 13..23; monsters 13/14)
SEQ = 6                       # ticks per action: frame checks go up to counter 5 (type 12 action 14 restarts at 4)


def clip_of(slot):
    """(clip index, w, h) a slot's frames draw; slots 3, 4 share rwclick2, 16, 17 use clip 1 of rwclick15."""
    if slot in (3, 4):
        return 0, max(SPRITE_W[2:5]), SPRITE_H[2]
    if slot in (16, 17):
        return 1, SPRITE_W[slot], SPRITE_H[slot]
    return 0, SPRITE_W[slot], SPRITE_H[slot]


def tables():
    # action.txt [slot][action] -> frame indices; frame a belongs to action a. Row 1 is the
    # weapon overlay row of the player (empty: no overlay). Slots 2..18 are monster types 0..16,
    # slots 19..24 the NPCs (the keypad twin animates them with offset 0; npc.txt frames 0, 1).
    act = []
    for slot in range(25):
        if slot == 1:
            act.append([[] for a in range(ACTIONS)])
        elif slot >= 19:
            act.append([[0, 1]] * ACTIONS)
        else:
            # the player's death (action 5) holds 12 ticks: the revive prompt waits for tick 11
            act.append([[a] * (1 if a in TIMED.get(slot, ()) else 12 if slot == 0 and a == 5 else SEQ)
                        for a in range(ACTIONS)])
    out('/action.txt', table(act))
    # hero: clip 0 body, clip 115 the weapon part (drawn from the hero sheet)
    clips0 = [[0, 0, SPRITE_W[0], SPRITE_H[0]]] * 115 + [[20, 0, 20, 8]]
    out('/rwclick0.txt', table(clips0))
    for slot in [0] + list(range(2, 19)):
        c, w, h = clip_of(slot)
        out('/rw%d.txt' % slot, table([[[c, 0, -h, 0]] for a in range(ACTIONS)]))
        # a monster attacks once the player is within enemyRadii[type] of its front, so its box reaches that far
        reach = 45 if slot == 0 else w + max(10, RADII[slot - 2] if 2 <= slot < 2 + len(RADII) else 0)
        out('/attack%d.txt' % slot, table([[0, -h, reach, 0] if a in ATTACKS else [0] for a in range(ACTIONS)]))
        out('/isattack%d.txt' % slot, table([[0, -h, w, 0]] * ACTIONS))
    for slot in [2] + list(range(5, 16)) + [18]:
        rows = [[0, 0, clip_of(slot)[1], clip_of(slot)[2]]]
        if slot == 15:
            rows.append([0, 0, SPRITE_W[16], SPRITE_H[16]])
        out('/rwclick%d.txt' % slot, table(rows))
    # NPC types 0..5 = slots 19..24: two standing frames each, one clip each
    out('/npc.txt', table([[[[0, 0, -SPRITE_H[19 + r], 0]]] * 2 for r in range(6)]))
    out('/npcclick.txt', table([[[0, 0, SPRITE_W[19 + r], SPRITE_H[19 + r]]] for r in range(6)]))
    out('/guang.txt', table([[[0, 0, 16, 16]]]))
    out('/tx.txt', table([[[0, -8, -8]]] * 12))          # effect frames 0..11 (sequences use 0..10)
    out('/txclick.txt', table([[0, 0, 16, 16]]))
    # wqshu.txt [weapon][stat][level-1]: attack bonus, damage %, skill energy cost,
    # upgrade price / 10 (indexed by the current level), crit %
    wq = []
    for w in range(4):
        wq.append([[4 * (l + 1) + 2 * w for l in range(10)],
                   [100 + 5 * l + 5 * w for l in range(10)],
                   [10 + l + 2 * w for l in range(10)],
                   [0] + [10 * l * l + 10 * w for l in range(1, 10)],
                   [5 + l + w for l in range(10)]])
    out('/wqshu.txt', table(wq))
    # smallMap.txt: stages 1..30 on a 6-column snake, the village (32) above stage 1 so that it links
    # to the first stage quests unlock (31 is the tutorial stage, no node; GameScreen names only
    # 5 areas); table 0 {stage x y}, table 1 {stage up left right down}
    pos = {32: (0, 0)}
    for k in range(1, 31):
        r, c = divmod(k - 1, 6)
        pos[k] = (r + 1, c if r % 2 == 0 else 5 - c)
    at = {v: k for k, v in pos.items()}
    ids = sorted(pos)
    nodes = [[k, 10 + 30 * pos[k][1], 30 + 30 * pos[k][0]] for k in ids]
    links = [[k] + [at.get((pos[k][0] + dr, pos[k][1] + dc), -1) for dr, dc in ((-1, 0), (0, -1), (0, 1), (1, 0))]
             for k in ids]
    out('/smallMap.txt', table(nodes, links))
    # quests: thing.txt {id, state, start npc, start talk, end npc, end talk, goal, cond type, layer}
    # every fourth quest asks for one kill of monster type 4 (stages 1..5), the others only talk.
    n = 100                      # unlockTable opens the last stage at quest 69; quest 99 done opens the ending
    things, rewards, where = [], [], []
    for i in range(n):
        kill = i % 4 == 3
        things.append([i, 1 if i == 0 else 0, i % 5, i // 5, i % 5, -1, 0 if kill else -1, 31 if kill else 0, 0])
        rewards.append([i, 0, 50 + 10 * i, 1, 100 + 20 * i])
        where.append(0 if kill else ids.index(32))   # row of smallMap table 0: stage 1, or the village
    out('/thing.txt', table(things))
    out('/thingjl.txt', table(rewards))
    out('/rwMission.txt', br(where) + '\n')
    # thingif.txt [cond type 0..33][layer] {op, a, b}: op 0 = at least a; type 31: b = monster id
    cond = [[[0, 1, 0]] for t in range(34)]
    cond[31] = [[0, 1, 4]]
    out('/thingif.txt', table(cond))


# ---------------------------------------------------------------- talk
def talk():
    """/t/<n>talk.txt: a line is a talk group, '|' separates its pages."""
    npc = ['村长', '商人', '小竹子', '欧冶子', '母亲']
    out('/t/ptalk.txt', ''.join('%s：你好。|多加小心。\n' % x for x in npc) + '路人：你好。\n路人：前面很危险。\n')
    for k in range(5):
        out('/t/%dtalk.txt' % k, ''.join('%s：第%d件事拜托你了。|去吧。\n' % (npc[k], i * 5 + k + 1)
                                        for i in range(20)))
    out('/t/5talk.txt', '路人：你好。\n')
    out('/t/6talk.txt', '小心，敌人来了。\n敌人被打败了。\n')
    out('/t/7talk.txt', '这里有一把剑。\n敌人被打败了。\n')
    out('/t/8talk.txt', '\n敌人出现了。\n敌人受伤了。\n\n敌人被打败了。\n')
    out('/t/9talk.txt', '左右移动，点击攻击。\n连续攻击可以打出连招。\n靠近人物可以对话。\n\n'
                        '跳起来躲开攻击。\n击败敌人获得经验。\n使用技能会消耗气。\n这里是最后的地方。\n'
                        '敌人被打败了。\n教学结束。\n')


# ---------------------------------------------------------------- pages
HELP = '方向键移动，中键攻击，右软键返回'
PAGES = {
    'loading': 'label label0 0 140 240 20 载入中\nprogress progress0 20 170 200 12 0\ntextbox textbox0 20 190 200 20 \n',
    'mainmenu': 'label label2 70 200 100 24 \nlabel label3 70 230 100 24 \nlabel label6 70 260 100 24 \n',
    'play': 'progress progress0 4 4 80 8 100\nprogress progress1 4 14 80 8 100\n'
            'label label25 96 2 48 24 \nlabel label27 146 2 48 24 \n'
            'label label19 196 4 10 13 \nlabel label20 206 4 10 13 \nlabel label21 218 4 10 13 \nlabel label22 228 4 10 13 \n'
            'label label0 0 300 60 20 背包\nlabel label1 180 300 60 20 菜单\n',   # in play left soft opens the bag, right soft the pause menu
    'pause': 'label label0 0 20 240 20 暂停\nbutton button0 60 50 120 22 继续\nbutton button1 60 76 120 22 铜币\n'
             'button button2 60 102 120 22 经验\nbutton button3 60 128 120 22 返回\nbutton button4 60 154 120 22 音乐\n'
             'button button5 60 180 120 22 帮助\nbutton button6 60 206 120 22 退出\n'
             'label label10 30 76 24 22 \nlabel label11 186 76 24 22 \nlabel label26 8 76 20 22 \n'
             'label label13 30 102 24 22 \nlabel label14 186 102 24 22 \nlabel label28 8 102 20 22 \n',
    'weaponlvup': 'label label0 0 10 240 20 武器升级\nlabel label58 20 40 48 24 \nlabel label42 80 40 100 20 \n'
                  'label label1 80 62 40 20 等级\nlabel label43 120 62 40 20 \nlabel label2 20 90 60 20 攻击\n'
                  'label label44 80 90 50 20 \nlabel label53 150 90 50 20 \nlabel label3 20 112 60 20 暴击\n'
                  'label label49 80 112 50 20 \nlabel label56 150 112 50 20 \nlabel label4 20 134 60 20 下一级\n'
                  'label label52 80 134 50 20 \nlabel label5 20 156 60 20 费用\nlabel label50 80 156 80 20 \n'
                  'label label6 20 178 60 20 金钱\nlabel label57 80 178 80 20 \n',
    'sound': 'label label0 0 100 240 20 音量\nprogress progress0 20 130 200 12 50\n',
    # the painter draws GameScreen.helpLines from y 40 down, so the page keeps to the top line
    'help': 'label label0 0 4 240 20 ' + HELP + '\n',
    # textbox0 receives the service text from GameScreen.showServiceHotline
    'about': 'label label0 0 20 240 20 关于\nlabel label1 0 44 240 20 一个横版动作小游戏。\n'
             'textbox textbox0 10 80 220 120 \n',
    'smallmaps': 'label label0 0 4 240 20 地图\nlabel label1 0 30 240 20 \n',
    'status': 'label label0 0 20 240 20 背包\nbutton button0 60 60 120 24 状态\nbutton button1 60 92 120 24 道具\n'
              'button button2 60 124 120 24 武器\nbutton button3 60 156 120 24 任务\n',
    'buysell': 'label label0 0 20 240 20 商店\nbutton button0 60 80 120 24 购买\nbutton button1 60 112 120 24 卖出\n',
    'buy': 'label label0 0 20 240 20 购买\nbutton button0 40 60 160 24 血|补血药\nbutton button1 40 90 160 24 气|补气药\n'
           'button button2 40 120 160 24 复|重生符\nlabel label1 20 160 60 20 金钱\nlabel label24 80 160 100 20 \n'
           'label label2 20 184 60 20 数量\nlabel label26 80 184 100 20 \n',
    'sell': 'label label0 0 10 240 20 卖出\n' +
            ''.join('label label%d 10 %d 16 20 \nlabel label%d 30 %d 140 20 \nlabel label%d 180 %d 50 20 \n'
                    % (37 + i, 40 + 26 * i, (15, 18, 21, 24, 27)[i], 40 + 26 * i, (14, 17, 20, 23, 26)[i], 40 + 26 * i)
                    for i in range(5)) +
            'label label1 10 180 60 20 金钱\nlabel label36 70 180 100 20 \nlabel label2 10 204 60 20 数量\nlabel label42 70 204 100 20 \n',
    'state': 'label label0 0 10 240 20 状态\n' +
             ''.join('label label%d 20 %d 70 20 %s\nlabel label%d 90 %d 120 20 \n' % (i + 1, 40 + 24 * i, t, v, 40 + 24 * i)
                     for i, (t, v) in enumerate([('等级', 18), ('生命', 16), ('气', 17), ('攻击', 19), ('经验', 22)])) +
             'label label6 20 170 70 20 药品\nlabel label25 90 170 10 13 \nlabel label26 100 170 10 13 \n'
             'label label27 120 170 10 13 \nlabel label28 130 170 10 13 \n',
    'item': 'label label0 0 10 240 20 道具\n' +
            ''.join('label label%d 10 %d 16 20 \nlabel label%d 30 %d 190 20 \n' % (37 + i, 36 + 24 * i, 16 + 2 * i, 36 + 24 * i)
                    for i in range(6)) +
            'label label1 10 190 60 20 金钱\nlabel label36 70 190 100 20 \nlabel label2 10 214 60 20 药品\n'
            'label label44 70 214 10 13 \nlabel label45 80 214 10 13 \nlabel label46 100 214 10 13 \nlabel label47 110 214 10 13 \n',
    'wuqi': 'label label0 0 10 240 20 武器\nlabel label17 20 40 48 24 \nlabel label19 80 40 100 20 \n' +
            ''.join('label label%d 20 %d 60 20 %s\nlabel label%d 80 %d 100 20 \n' % (i + 1, 70 + 24 * i, t, v, 70 + 24 * i)
                    for i, (t, v) in enumerate([('等级', 20), ('攻击', 21), ('伤害', 22), ('耗气', 23), ('暴击', 25)])),
    'renwu': 'label label0 0 10 240 20 任务\nlabel label1 10 40 60 20 目标\nlabel label17 70 40 160 20 \n'
             'label label2 10 64 60 20 人物\nlabel label19 70 64 160 20 \nlabel label3 10 88 60 20 奖励\n'
             'label label21 70 88 160 20 \nlabel label22 70 112 160 20 \nlabel label23 70 136 160 20 \n',
    'smsstate': 'label label3 0 0 1 1 \nlabel label21 0 0 1 1 \ntextbox textbox0 10 60 220 160 \n',
    'sms0': 'label label0 0 20 240 20 开启全部关卡\nlabel label29 10 60 220 20 \n',
    'sms1': 'label label0 0 10 240 20 武器升至满级\nlabel label58 20 40 48 24 \nlabel label42 80 40 100 20 \n'
            'label label43 180 40 40 20 \nlabel label1 20 70 60 20 攻击\nlabel label44 80 70 50 20 \n'
            'label label53 150 70 50 20 \nlabel label2 20 94 60 20 暴击\nlabel label49 80 94 50 20 \n'
            'label label56 150 94 50 20 \nlabel label3 20 118 60 20 等级\nlabel label52 150 118 50 20 \n'
            'label label75 10 150 220 20 \nlabel label57 10 174 220 20 \n',
    'sms2': 'label label0 0 20 240 20 原地重生\nbutton button0 30 80 180 24 20|重生并获得经验\n'
            'button button1 30 112 180 24 21|重生并升到满级\n',
    'sms3': 'label label0 0 20 240 20 购买铜币\nlabel label1 20 50 60 20 金钱\nlabel label25 80 50 120 20 \n'
            'button button0 30 90 180 24 30|10000铜币\nbutton button1 30 122 180 24 31|100000铜币\n',
    'sms4': 'label label0 0 20 240 20 返回村庄\ntextbox textbox0 10 60 220 100 \n',
    'sms5': 'label label0 0 20 240 20 购买\ntextbox textbox0 10 60 220 100 \n',
    'sms6': 'label label0 0 20 240 20 确认\ntextbox textbox0 10 60 220 160 \n',
}


# pages painted with nothing under them (chapters 2/17/20/22, 28 and 29) carry their own plain backdrop
BACKDROP = {'loading', 'buysell', 'status', 'smsstate', 'sms0', 'sms1', 'sms2', 'sms3', 'sms4', 'sms5', 'sms6'}


def pages():
    for name, text in PAGES.items():
        if name in BACKDROP:
            text = 'fill 102040\n' + text
        out('/ui/%s.uid' % name, ''.join(line.rstrip() + '\n' for line in text.splitlines()))

if __name__ == '__main__':
    images()
    music()
    maps()
    tables()
    talk()
    pages()
