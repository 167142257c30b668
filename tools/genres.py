#!/usr/bin/env python3
"""Writes the game's data into src/main/resources in its plainest working form.

Run from the project root: python3 tools/genres.py
Art is blank: each image is one flat colour, of the size the drawing code cuts it into, stored
in the game's .p image form. Animations (.n), tables (.tbd), maps and minimaps (.sm, gzip) hold
just the frames, rows and tiles the game reads. The scripts, src/main/resources/script/*.s, are
text and kept by hand.
"""
import gzip
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data, root=ROOT):
    full = os.path.join(root, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(width, height, rgba):
    """A PNG of one flat RGBA colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgba) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def image(path, width, height, rgba=(60, 60, 70, 255)):
    """A .p image: the PNG without its signature, IHDR header and IEND chunk, the body stored as
    its short tail followed by its 100-byte blocks from the last to the first."""
    body = png(width, height, rgba)[16:-12]
    tail = len(body) % 100
    blocks = [body[i:i + 100] for i in range(0, len(body) - tail, 100)]
    write(path, struct.pack(">I", len(body)) + body[len(body) - tail:] + b"".join(reversed(blocks)))


def midi(path):
    """A MIDI file of one empty track: blank music."""
    track = b"\x00\xff\x2f\x00"
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def box(x, y, w, h):
    return struct.pack(">hhhh", x, y, w, h)


def anim(path, width, height, actions, reach=0):
    """An AnimSet (.n) of one frame, the whole of image 0, and the given actions. An action is a
    list of steps (dx, dy, attack, hittable), all showing that frame. In a frame the hit box
    reaches `reach` pixels further than the body; the attack box is the body."""
    clips = struct.pack(">h", 1) + box(0, 0, width, height)
    frame = (struct.pack(">h", 1) + struct.pack(">bhbhh", 0, 0, 0, 0, 0)
             + box(-reach, -reach, width + 2 * reach, height + 2 * reach) + box(0, 0, width, height)
             + box(0, 0, width, height))
    body = struct.pack(">hh", width, height) + clips + struct.pack(">h", 1) + frame + struct.pack(">h", len(actions))
    for steps in actions:
        body += struct.pack(">h", len(steps))
        for dx, dy, attack, hittable in steps:
            body += struct.pack(">hhh??", 0, dx, dy, attack, hittable)
    write(path, body)


def still(n, frames=4):
    """n actions that stand still, hittable, for `frames` frames each."""
    return [[(0, 0, False, True)] * frames for _ in range(n)]


DARK, PANEL, UI, SPRITE = (40, 40, 52, 255), (52, 60, 96, 255), (120, 110, 80, 255), (150, 120, 90, 255)


def startup():
    """The logo, the sound question, the cover menu, help, about and settings."""
    image("/logo/biaoti.p", 200, 60, UI)
    image("/logo/soundask.p", 220, 40, UI)
    image("/logo/logo13.p", 200, 24, UI)
    image("/logo/last.p", 200, 120, PANEL)
    image("/logo/bg.p", 176, 208, DARK)
    for i in range(6):
        image("/logo/logo%d.p" % i, 30, 30, UI)
    image("/logo/logo6.p", 40, 20, UI)
    image("/logo/logo7.p", 40, 20, UI)
    midi("/logosound.mid")
    midi("/fight2.mid")
    image("/pic/cover_0.p", 240, 320, DARK)
    image("/pic/option.p", 100, 7 * 20, UI)  # the 7 cover entries, stacked
    image("/action/mainhudie.p", 20, 20, SPRITE)
    anim("/action/m_hudie.n", 20, 20, still(2))
    image("/action/bg_2.p", 240, 100, DARK)
    anim("/action/bg_2.n", 240, 100, still(1))
    image("/pic/ui_9.p", 48, 8, PANEL)  # six 8x8 panel cells
    image("/pic/back.p", 30, 16, UI)
    image("/pic/menu_music.p", 36, 14, UI)  # four 9-wide volume cells
    image("/pic/menu_music_bg.p", 36, 14, DARK)
    image("/pic/arrow_0.p", 8, 10, UI)
    image("/pic/arrow_1.p", 8, 10, UI)
    image("/pic/zwj.p", 60, 80, SPRITE)
    for i in range(16):
        image("/pic/hua%d.p" % i, 8, 8, SPRITE)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def table(path, rows):
    """A .tbd table: an int count, then the rows, each already packed."""
    write(path, struct.pack(">i", len(rows)) + b"".join(rows))


def gz(path, data, root=ROOT):
    write(path, gzip.compress(data, mtime=0), root)


WALK = {0: (0, -4), 1: (0, 4), 2: (-4, 0), 3: (4, 0)}


def body_actions(types, step=4, attacks=()):
    """Four facings per action type: 0 idle, 1 walk (moving `step` a frame), 2 hurt, 3 death,
    others (attacks) swing on their middle frames."""
    actions = []
    for t in range(types):
        for facing in range(4):
            if t == 1:
                dx, dy = WALK[facing]
                actions.append([(dx * step // 4, dy * step // 4, False, True)] * 4)
            elif t == 3:
                actions.append([(0, 0, False, False)] * 4)
            elif t >= 4:
                actions.append([(0, 0, i in (1, 2), True) for i in range(4)])
            else:
                actions.append([(0, 0, False, True)] * 3)
    return actions


def sprite(name, width, height, actions, reach=0, images=(None,)):
    """An /action/ animation and its blank images."""
    for img in images:
        image("/action/%s.p" % (img or name), width, height, SPRITE)
    anim("/action/%s.n" % name, width, height, actions, reach)


def game_ui():
    """The field HUD, the hero, the effects and the menus."""
    for name, w, h in [("ui_1", 50, 7), ("lianji", 50, 10), ("ui_2", 44, 22), ("ui_4", 18, 4), ("ui_6", 20, 20),
                       ("ui_7", 80, 14), ("ui_10", 160, 16), ("ui_5", 50, 7), ("menu_nu_2", 15, 7),
                       ("zhuangbei", 17 * 8, 17), ("hunjing", 17 * 6, 17), ("ui_3", 132, 22), ("ui_8", 17, 17),
                       ("ui_11", 8, 8), ("ui_13", 60, 16), ("ui_0", 90, 32), ("skill_icon", 20 * 11, 20),
                       ("shiwu", 17 * 9, 17), ("shanghai", 66, 9), ("baoji", 66, 9), ("huifu", 66, 9), ("lian", 30, 12),
                       ("ui_12", 160, 126), ("bg_0", 240, 160), ("ui_14", 60, 16)]:
        image("/pic/%s.p" % name, w, h, UI)
    for i in range(3):
        image("/pic/skilleffect%d.p" % i, 8, 8, UI)
    for name in ("xz", "sqs", "mjst", "hgtt"):
        image("/pic/%s.p" % name, 60, 80, SPRITE)
    sprite("icon_bq", 12, 12, still(4))
    # the menu pages' panel art, drawn at the screen centre over the panel: fully transparent
    image("/action/ui_menu.p", 200, 240, (0, 0, 0, 0))
    anim("/action/ui_menu.n", 200, 240, still(8))
    # the hero: body, weapon and weapon-effect layers; skills and level-up
    sprite("zwj", 24, 40, body_actions(12), reach=24, images=("zwj", "zwj_chunyang", "zwj_jdg"))
    for name in ("zwj_ddg", "zwj_sc_dg", "wuqi1"):
        image("/action/%s.p" % name, 24, 40, SPRITE)
    for name, n in [("m_tyz", 1), ("m_huifu", 2), ("m_nu", 1), ("m_jysg", 3), ("m_qkdny", 1), ("mg08", 2),
                    ("mg11", 8), ("shengji", 1)]:
        sprite(name, 40, 40, still(n, 8), reach=8)
    # hits, elements, statuses, weapon glow, loot, kill flash, game over
    sprite("attack", 24, 24, still(3))
    image("/action/fire_e.p", 24, 24, SPRITE)
    anim("/action/effect.n", 24, 24, still(5))
    for name in ("ice_e", "poison_e", "willkill_e", "blood_e"):
        image("/action/%s.p" % name, 24, 24, SPRITE)
    sprite("bingdong", 24, 24, still(4))
    sprite("sprite", 16, 16, still(5))
    sprite("diaoluo", 12, 12, still(1))
    sprite("siwang", 24, 24, still(1))
    sprite("gameover", 240, 80, still(2, 20))  # the fade, then the still end
    # the people of the maps
    sprite("npc1", 24, 40, body_actions(2))
    sprite("guai1", 24, 32, body_actions(6, step=2), reach=16)
    sprite("boss1", 32, 48, body_actions(7, step=2), reach=20)
    sprite("xz", 24, 40, body_actions(5, step=4) + still(1), reach=16)
    sprite("shiya", 60, 20, still(4))
    sprite("tiaoya", 24, 40, still(4))
    # the intro
    image("/action/bg_1.p", 240, 160, DARK)
    anim("/action/bg.n", 240, 160, still(34, 10))
    image("/action/zwj_cg.p", 24, 40, SPRITE)
    image("/action/zwj_sc.p", 24, 40, SPRITE)
    anim("/action/zwj_cg.n", 24, 40, still(2, 10))
    sprite("m_mjst", 30, 44, still(2, 10), reach=8)
    sprite("m_mjst2", 60, 60, still(1, 10), reach=8)
    sprite("m_huolong", 80, 60, still(1, 10))
    sprite("m_huoyu", 80, 60, still(2, 10))


def npc_row(id, name, key, category, images=None, remark="0,0"):
    frames = ";".join(i + ",0" for i in (images or [key]))
    return struct.pack(">h", id) + utf(name) + utf(key) + utf(frames) + struct.pack(">b", category) + utf(remark)


def enemy_row(id, hp, mp, defense, exp, gold, aggro, dodge, crit, interval, hp_up, attacks, solid, cooldown,
              drops="0,0", mp_up=0, defense_up=0, crit_up=0, mode=0):
    """An /enemy.tbd row. attacks: (chance %, attack per level, reach, attack) per attack."""
    skills = ";".join("%d,%d,%d,%d" % a for a in attacks)
    return (struct.pack(">hiihbhibihhhhi", id, hp, mp, defense_up, mp_up, defense, exp, mode, gold, aggro, dodge,
                        crit, interval, hp_up) + utf(skills) + struct.pack(">bb", 1 if solid else 0, cooldown)
            + utf(drops) + struct.pack(">h", crit_up))


def tables():
    npc = [npc_row(1, "张三丰", "npc1", 1), npc_row(2, "杨逍", "npc1", 10), npc_row(3, "小昭", "npc1", 11)]
    npc += [npc_row(100 + i, "", "npc1", 3) for i in range(3, 23)]
    npc += [npc_row(23, "", "tiaoya", 13), npc_row(62, "", "shiya", 14), npc_row(25, "", "diaoluo", 8)]
    npc += [npc_row(100 + i, "", "npc1", 3) for i in range(26, 54)]
    npc += [npc_row(54, "", "siwang", 8)]
    npc += [npc_row(200, "张无忌", "zwj", 0, ["zwj", "zwj_chunyang", "zwj_jdg"]),
            npc_row(201, "明教叛徒", "guai1", 5), npc_row(202, "灭绝师太", "boss1", 6),
            npc_row(203, "", "guai1", 5), npc_row(204, "峨嵋弟子", "guai1", 5), npc_row(63, "", "npc1", 13)]
    table("/npc.tbd", npc)
    table("/enemy.tbd", [
        enemy_row(200, 300, 100, 10, 0, 0, 0, 5, 500, 10, 30, [(100, 3, 40, 20)], True, 10, mp_up=10, defense_up=2),
        enemy_row(201, 60, 0, 2, 50, 20, 120, 0, 0, 12, 0, [(60, 0, 36, 14)], True, 12, "0,40"),
        enemy_row(202, 400, 0, 6, 300, 200, 160, 5, 0, 10, 0, [(60, 0, 40, 25), (30, 0, 100, 30)], True, 14, "1,100"),
        enemy_row(203, 60, 0, 2, 50, 20, 120, 0, 0, 12, 0, [(60, 0, 36, 14)], True, 12),
        enemy_row(204, 80, 0, 3, 60, 30, 120, 5, 0, 12, 0, [(60, 0, 36, 16)], True, 12, "0,30")])


def equip_row(id, name, slot, action, desc, price, attack, defense, hp, mp, crit, weapon_type, icon, freeze="0",
              burn="0", poison="0", max_stat=40):
    return (struct.pack(">b", id) + utf(name) + struct.pack(">b", slot) + utf(action) + utf(desc)
            + struct.pack(">ihhhhhbb", price, attack, defense, hp, mp, crit, weapon_type, icon)
            + utf(freeze) + utf(burn) + utf(poison) + struct.pack(">b", max_stat))


def item_row(id, name, sub_type, desc, price, seconds, mp_pct, hp_pct, attack_pct, defense_pct, rarity):
    return (struct.pack(">b", id) + utf(name) + struct.pack(">b", sub_type) + utf(desc)
            + struct.pack(">ibbbbhb", price, seconds, mp_pct, hp_pct, attack_pct, defense_pct, rarity))


def stone_row(id, name, desc, kind, icon, freeze, burn, poison, price):
    return (struct.pack(">b", id) + utf(name) + utf(desc) + struct.pack(">bb", kind, icon)
            + utf(freeze) + utf(burn) + utf(poison) + struct.pack(">i", price))


def pet_row(id, name, key, attack, defense, reach, chase, hp, cooldown, dodge, crit, speed, fusion):
    return (struct.pack(">b", id) + utf("") + utf(name) + utf(key + ",0") + struct.pack(">hhhhihbhh", attack, defense,
            reach, chase, hp, cooldown, dodge, crit, speed) + utf("0,0,0") + utf("0,0") + utf("0,0,0")
            + struct.pack(">b", fusion))


def skill_row(title, desc, icon, recharge, mp, damage, tags):
    return struct.pack(">b", 0) + utf(title) + utf(desc) + struct.pack(">bhhhb", icon, recharge, mp, damage, 0) + utf(tags)


def task_row(kind, rule, target, state, text, exp, gold):
    return struct.pack(">bbhb", kind, rule, target, state) + utf(text) + struct.pack(">ii", exp, gold)


def more_tables():
    table("/task.tbd", [task_row(1, 0, 0, 0, "消灭两名明教叛徒，再回来找小昭。", 0, 200)])
    table("/equip.tbd", [
        equip_row(0, "铁剑", 0, "wuqi1", "一把普通的铁剑", 100, 5, 0, 0, 0, 0, 1, 0),
        equip_row(1, "布衣", 1, "", "粗布衣服", 80, 0, 4, 10, 0, 0, 0, 1),
        equip_row(2, "寒铁剑", 0, "wuqi1", "寒气逼人", 600, 12, 0, 0, 0, 0, 1, 2, freeze="10,2"),
        equip_row(3, "皮靴", 3, "", "轻便的靴子", 60, 0, 2, 0, 5, 100, 0, 3)])
    foods = [("馒头", 0, 20, 10), ("大饼", 0, 40, 10), ("烤鸡", 0, 60, 15), ("熊掌", 0, 80, 20),
             ("清水", 1, 20, 10), ("米酒", 1, 40, 10), ("参汤", 1, 60, 15), ("琼浆", 1, 80, 20)]
    items = [item_row(i, n, k, "恢复%d%%" % pct, 10 * (i % 4 + 1), 10, pct if k == 1 else 0, pct if k == 0 else 0,
                      bonus if k == 0 else 0, bonus if k == 1 else 0, 0) for i, (n, k, pct, bonus) in enumerate(foods)]
    items.append(item_row(8, "九转还魂丹", 2, "起死回生", 500, 0, 100, 100, 0, 0, 2))
    table("/item.tbd", items)
    table("/spriteStone.tbd", [
        stone_row(0, "火魂精", "炼化兵器，附加灼烧", 1, 0, "0,0", "10,3,5", "0,0,0", 50),
        stone_row(1, "烈火魂精", "炼化兵器，附加更强的灼烧", 1, 1, "0,0", "20,4,8", "0,0,0", 100)])
    table("/pet.tbd", [pet_row(1, "xz", "xz", 12, 3, 30, 160, 120, 15, 5, 0, 4, 60),
                       pet_row(2, "xz", "xz", 18, 5, 30, 160, 200, 12, 8, 0, 4, 70),
                       pet_row(3, "xz", "xz", 26, 8, 30, 160, 320, 10, 10, 0, 4, 80)])
    skills = [skill_row("太极", "提升暴击", 0, 5, 10, 0, "10,500,1"), skill_row("回春", "恢复体力", 1, 8, 20, 0, "30"),
              skill_row("乾坤大挪移", "冻结敌人", 2, 10, 30, 60, "3"), skill_row("九阳神功", "重创全体敌人", 3, 12, 40, 80, "3,5")]
    skills += [skill_row("被动%d" % i, "提升能力", 4 + i, 1, 0, 0, "10") for i in range(6)]
    skills.append(skill_row("怒", "连击", 10, 1, 0, 40, "3,5"))
    table("/skill.tbd", skills)
    table("/skill0.tbd", skills)


def world(name, cols, rows, ground, blocked, dots=()):
    """A map of 16x16 tiles: open tiles show the ground colour, blocked ones the blank wall tile
    of /map/t.p. Its minimap (/stage/<name>.sm) is the map at one pixel per tile, walls dark,
    with the given (x, y) dots marked: its height, its width, then the pixels row by row."""
    cells = b""
    for c in range(cols):
        for r in range(rows):
            cells += bytes([0, 1, 0, 8]) if blocked(c, r) else bytes([0, 0, 0, 0])
    gz("/map/%s.map" % name, struct.pack(">bb", 0, 1) + utf("/t.png") + struct.pack(">hhhhi", 16, 16, cols, rows, ground)
       + cells + struct.pack(">b", 0))
    pixels = b"".join(struct.pack(">i", 0x303030 if blocked(c, r) else ground) for r in range(rows) for c in range(cols))
    gz("/stage/%s.sm" % name, struct.pack(">ii", rows, cols) + pixels + struct.pack(">i", len(dots))
       + b"".join(struct.pack(">ii", y, x) for x, y in dots))


def border(cols, rows, doors=()):
    return lambda c, r: (c in (0, cols - 1) or r in (0, rows - 1)) and (c, r) not in doors


def maps():
    image("/map/t.p", 16, 16, (110, 90, 70, 255))
    town = border(30, 30, [(29, 14), (29, 15), (0, 15)])
    world("102", 30, 30, 0x4a7040, lambda c, r: town(c, r) or (5 <= c <= 9 and 5 <= r <= 7) or (c == 15 and 18 <= r <= 24),
          [(7, 8)])
    world("101", 30, 40, 0x6a6a50, lambda c, r: border(30, 40, [(0, 20)])(c, r) or (10 <= c <= 20 and r == 12))
    world("103", 15, 150, 0x404040, lambda c, r: False)


def test_data():
    """For AnimSetTest: one 2x1 clip, frame 0 drawn at x 0 and frame 1 at x 4, action 0 showing
    frame 0 then frame 1. For TileMapTest: a map of 8x8 tiles, 40 by 40, walled down column 25."""
    tests = os.path.join(ROOT, "..", "..", "test", "resources")
    cells = b"".join(bytes([0, 1, 0, 8]) if c == 25 else bytes(4) for c in range(40) for r in range(40))
    gz("/map/fine.map", struct.pack(">bb", 0, 1) + utf("/t.png") + struct.pack(">hhhhi", 8, 8, 40, 40, 0x4a7040) + cells
       + struct.pack(">b", 0), tests)
    frames = [struct.pack(">hbhbhh", 1, 0, 0, 0, x, 0) + box(0, 0, 2, 1) * 3 for x in (0, 4)]
    steps = struct.pack(">h", 2) + struct.pack(">hhh??", 0, 0, 0, False, True) + struct.pack(">hhh??", 1, 0, 0, False, True)
    body = (struct.pack(">hh", 6, 1) + struct.pack(">h", 1) + box(0, 0, 2, 1) + struct.pack(">h", 2) + b"".join(frames)
            + struct.pack(">h", 1) + steps)
    write("/action/two.n", body, tests)


def main():
    test_data()
    startup()
    game_ui()
    tables()
    more_tables()
    maps()


if __name__ == "__main__":
    main()
