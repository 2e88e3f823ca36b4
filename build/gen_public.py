#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that res/ defines (and the
recyclerview resources the committed androidx/recyclerview/R.java names) to R.java's id."""
import os, re, glob
root=os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
def rfields(path):
    cur=None; out={}
    src=open(path).read()
    for line in src.splitlines():
        m=re.match(r'\s*public static final class (\w+)',line)
        if m: cur=m.group(1); continue
        m=re.match(r'\s*(?:public static final int )?(\w+)\s*=\s*(\d+);',line)
        if m and cur and cur!='styleable':
            out[(cur,m.group(1))]=int(m.group(2))
    return out
R=rfields(f'{root}/src/main/java/com/taldavel/mobilelib/R.java')
RV=rfields(f'{root}/src/main/java/androidx/recyclerview/R.java')
defined=set()
res=f'{root}/src/main/res'
for d in os.listdir(res):
    t=d.split('-')[0]
    for f in glob.glob(f'{res}/{d}/*'):
        base=os.path.basename(f)
        if t!='values':
            defined.add((t,base.split('.')[0]))
        if f.endswith('.xml') and base!='public.xml':
            x=open(f).read()
            for m in re.finditer(r'@\+id/(\w+)',x): defined.add(('id',m.group(1)))
            if t=='values':
                for m in re.finditer(r'<(string|color|dimen|bool|integer|array|string-array|integer-array|style|attr|drawable)\s+name="([\w.]+)"',x):
                    tt=m.group(1); tt={'string-array':'array','integer-array':'array'}.get(tt,tt)
                    defined.add((tt,m.group(2).replace('.','_')))
                for m in re.finditer(r'<item\s+(?:type="(\w+)"\s+name="(\w+)"|name="(\w+)"\s+type="(\w+)")',x):
                    tt=m.group(1) or m.group(4); nn=m.group(2) or m.group(3); defined.add((tt,nn))
lines=['<?xml version="1.0" encoding="utf-8"?>','<!-- Pins each resource to the id that the committed R.java gives it. -->','<resources>']
styles={}
for (t,n),v in sorted(R.items(), key=lambda kv: kv[1]):
    if (t,n) in defined:
        name=n
        if t=='style':
            # a style Theme_X is written Theme.X: find the spelling res/ uses
            for f in glob.glob(f'{res}/values*/*.xml'):
                for m in re.finditer(r'<style\s+name="([\w.]+)"',open(f).read()):
                    if m.group(1).replace('.','_')==n: name=m.group(1)
        lines.append(f'    <public type="{t}" name="{name}" id="0x{v:08x}" />')
for (t,n),v in sorted(RV.items(), key=lambda kv: kv[1]):
    lines.append(f'    <public type="{t}" name="{n}" id="0x{v:08x}" />')
# aapt v1 wants type 1 to be attr or empty: place the types that only the libraries define
# in type ids that R.java leaves free, so none of them takes type 1.
for t,n,v in [('anim','abc_fade_in',0x7f020000),('animator','fragment_close_enter',0x7f0a0000),
              ('integer','abc_config_activityDefaultDur',0x7f0b0000),('interpolator','btn_checkbox_checked_mtrl_animation_interpolator_0',0x7f0d0000)]:
    lines.append(f'    <public type="{t}" name="{n}" id="0x{v:08x}" />')
# a type of R.java that res/ does not define yet keeps its type id through one library resource,
# or, for xml, through res/'s own FileProvider paths
pinned_types={l.split('"')[1] for l in lines if '<public' in l}
fallback={'xml':'file_paths','bool':'abc_action_bar_embed_tabs','drawable':'abc_btn_check_material','layout':'abc_action_bar_title_item',
          'dimen':'abc_action_bar_content_inset_material','string':'abc_action_bar_home_description','style':'Base.Theme.AppCompat',
          'color':'abc_btn_colored_borderless_text_material','id':'action_bar','attr':'actionBarSize'}
for t,n in fallback.items():
    if t not in pinned_types:
        ids=[v for (tt,_),v in R.items() if tt==t]
        lines.append(f'    <public type="{t}" name="{n}" id="0x{max(ids)+1:08x}" />')
lines.append('</resources>')
open(f'{res}/values/public.xml','w').write('\n'.join(lines)+'\n')
print(len(lines)-4,'pinned')
