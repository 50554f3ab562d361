#!/bin/sh
# Stand-in renderer (the renderer is a host this machine lacks): run in the bundle's folder as
# "render.sh <input> [options…]"; writes preview.pdf (the input, as the rendered result) and
# render.log; fails with 2 when the input is missing or empty.
input="$1"
shift
echo "render $input $*" > render.log
if [ ! -s "$input" ]; then
  echo "no input data" >> render.log
  exit 2
fi
cp "$input" preview.pdf
echo "rendered $(wc -c < "$input") bytes" >> render.log
